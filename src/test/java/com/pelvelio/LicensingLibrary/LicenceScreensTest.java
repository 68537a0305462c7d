/*
 * Robolectric tests of the licence screens. The buy screen shows the not-purchased text, closes
 * itself and then opens the buy address in a view intent. The back key closes it with nothing
 * opened. The gate activity, run without its store, ends on an "Initialization Error" title.
 */
package com.pelvelio.LicensingLibrary;

import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlelor.drm.DRMModule;
import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.drm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest
{
	@Test
	public void buyScreenOpensTheBuyUrlAfterItsDelay() throws Exception
	{
		// The Google type is chosen first, so the address the buy screen opens is the one the last
		// assertion reads from the settings.
		DrmTestSupport.selectType(Robolectric.buildActivity(Activity.class).create().get(), DRMModule.Type.GOOGLE);
		final BuyScreen buy = Robolectric.buildActivity(BuyScreen.class).setup().get();
		ViewGroup content = buy.findViewById(android.R.id.content);
		// The text is reached as the first child of the first view under the content frame, so it
		// depends on the screen's layout.
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(buy.getString(R.string.license_no_purchased), text.getText().toString());

		// The screen finishes by itself after its delay; the test polls for up to 8000 ms before
		// reading the started intent.
		waitUntil(buy::isFinishing, 8000);
		Intent open = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(DRMModule.settings().get(DRMModule.Settings.ID.GOOGLE_BUY_URL), open.getDataString());
	}

	@Test
	public void backClosesTheBuyScreen()
	{
		BuyScreen buy = Robolectric.buildActivity(BuyScreen.class).setup().get();
		buy.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(buy.isFinishing());
		assertNull(shadowOf(buy).getNextStartedActivity());
	}

	@Test
	public void mobirooGateWithoutItsStoreEndsOnTheErrorScreen() throws Exception
	{
		ActivityController<MobirooActivity> controller = Robolectric.buildActivity(MobirooActivity.class).setup();
		final MobirooActivity gate = controller.get();
		final ViewGroup content = gate.findViewById(android.R.id.content);
		// The error title appears only after the gate's own work, so the test waits for a group
		// whose first child is a text view before reading it.
		waitUntil(() -> content.getChildAt(0) instanceof ViewGroup && ((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof TextView, 8000);

		TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("Initialization Error", title.getText().toString());
		assertNull(shadowOf(gate).getNextStartedActivity());
	}
}
