/*
 * Drives the ad bar through NUSDKManager's J*NamcoBar calls on a game whose core is already
 * initialised, with the bar stopped first. After each call the main looper is idled, so the posted
 * work runs before the asserts. Anchor pairs come back as a position mask: 2 and 8 give 2|8, while
 * 16 and 4 give 1|4.
 */
package com.zenlelor.nusdk.adbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.nusdk.NuSdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad bar as the engine drives it through NUSDKManager's J*NamcoBar calls. */
@RunWith(RobolectricTestRunner.class)
public class AdBarTest
{
	@After
	public void endGame()
	{
		NuSdkTestSupport.endGame();
	}

	private static void idle()
	{
		// Without this, the asserts would see the bar as it was before the call's posted work ran.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theEngineInitsPlacesShowsAndMeasuresTheBar() throws Exception
	{
		NuSdkTestSupport.startGame();
		AdBar.stop();

		NUSDKManager.JInitNamcoBar(2, 8);
		idle();
		assertTrue(AdBar.isStarted());
		assertEquals(2 | 8, AdBar.getPosition());
		assertFalse(AdBar.isAdVisible());

		NUSDKManager.JShowNamcoBar(true, 2, 8);
		idle();
		assertTrue(AdBar.isAdVisible());
		NUSDKManager.JSetAnchorsNamcoBar(16, 4);
		idle();
		assertEquals(1 | 4, AdBar.getPosition());
		assertEquals(0, NUSDKManager.JGetNamcoBarHeight());

		AdBar.stop();
		// The started state holds without an idle, unlike the show and anchor calls.
		NUSDKManager.JStartNamcoBar();
		assertTrue(AdBar.isStarted());
		NUSDKManager.JShowNamcoBar(false, 16, 4);
		idle();
		assertFalse(AdBar.isAdVisible());
	}

	@Test
	public void aShowRightAfterInitStands() throws Exception
	{
		NuSdkTestSupport.startGame();
		AdBar.stop();

		NUSDKManager.JInitNamcoBar(2, 8);
		// No idle between init and show: the show is still in effect once both posted steps have
		// run.
		NUSDKManager.JShowNamcoBar(true, 2, 8);
		idle();
		assertTrue(AdBar.isStarted());
		assertTrue(AdBar.isAdVisible());
	}
}
