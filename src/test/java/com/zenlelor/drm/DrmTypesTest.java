/*
 * Checks that the licence screen reached through DRMModule refuses to start the game for the
 * GOOGLE, VCAST and TMOBILE types. The helper stores the type, starts DRMModule, follows the
 * intent it launches to DRMLicensing and starts that screen. Each loop pass waits for the screen
 * to finish, counts TAA calls and reads the activities the screen launched.
 */
package com.zenlelor.drm;

import static com.zenlelor.drm.DrmTestSupport.selectType;
import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelvelio.LicensingLibrary.BuyScreen;
import com.pelvelio.LicensingLibrary.DRMLicensing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.natives.Engine;

@RunWith(RobolectricTestRunner.class)
public class DrmTypesTest
{
	/** Starts DRMModule as StartupActivity would for the type, and returns the licence screen. */
	static DRMLicensing startLicenceScreen(DRMModule.Type type)
	{
		// The type is stored through a throwaway activity before DRMModule is built, so that
		// DRMModule's setup reads the chosen type.
		selectType(Robolectric.buildActivity(Activity.class).create().get(), type);
		DRMModule module = Robolectric.buildActivity(DRMModule.class).setup().get();
		Intent next = shadowOf(module).getNextStartedActivity();
		assertEquals(DRMLicensing.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DRMLicensing.class, next).setup().get();
	}

	@Test
	public void eachCheckedTypeIsRefusedAndGoogleOpensTheBuyScreen() throws Exception
	{
		for (DRMModule.Type type : new DRMModule.Type[] { DRMModule.Type.GOOGLE, DRMModule.Type.VCAST, DRMModule.Type.TMOBILE })
		{
			// The engine's call record outlives each pass, so it is cleared per type; without this
			// the TAA count would read 2 for VCAST and 3 for TMOBILE.
			Engine.clear();
			final DRMLicensing licence = startLicenceScreen(type);
			waitUntil(licence::isFinishing, 5000);

			assertEquals(type.name(), 1, Engine.calls("TAA").size());
			Intent after = shadowOf(licence).getNextStartedActivity();
			// Only GOOGLE opens the buy screen first; the second read must then find nothing more
			// started.
			if (type == DRMModule.Type.GOOGLE)
			{
				assertEquals(BuyScreen.class.getName(), after.getComponent().getClassName());
				after = shadowOf(licence).getNextStartedActivity();
			}
			assertNull(type.name() + " must not start the game", after);
		}
	}

}
