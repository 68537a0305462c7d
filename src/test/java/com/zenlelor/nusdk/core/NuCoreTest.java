package com.zenlelor.nusdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.nusdk.NuSdkTestSupport;
import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AdInterstitials;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.natives.Engine;
import standin.server.NuSdkRoutes;

@RunWith(RobolectricTestRunner.class)
public class NuCoreTest
{
	@After
	public void endGame()
	{
		NuSdkTestSupport.endGame();
	}

	@Test
	public void theGameStartInitsTheCoreAndThenStartsWhatTheEngineAskedForMeanwhile() throws Exception
	{
		// With inits held, the core stays uninitialised while the engine calls below run.
		main game = NuSdkTestSupport.launchGame(true).get();
		// the engine asks for the ad bar and the alert window before the core is ready
		NUSDKManager.JInitNamcoBar(16, 4);
		NUSDKManager.JInitAlertWindow();
		shadowOf(Looper.getMainLooper()).idle();
		NUSDKManager.JShowAlertWindow(3);
		// Before init, the show only tells the engine the window is not visible.
		assertEquals("[NAWVisibilityChanged[false]]", Engine.calls("NAWVisibilityChanged").toString());
		assertFalse(AdBar.isStarted());

		// Lets the held init reply go. awaitCoreInit then polls NUSDKManager's inited flag.
		NuSdkRoutes.releaseInits();
		NuSdkTestSupport.awaitCoreInit();
		assertEquals(NuSdkTestSupport.GAME_KEY, NuCore.getGameKey());
		assertEquals(NuSdkRoutes.GAME_ID, NuCore.getGameId());
		assertTrue(NuCore.getSessionId().startsWith("sess"));
		List<String> calls = NuSdkRoutes.requests();
		// Request 0 is the SDR lookup and request 1 the UNITE.INIT event. Each assert prints the
		// request it checked when it fails.
		assertTrue(calls.get(0), calls.get(0).contains("/nusdk/sdr?appID=" + game.getPackageName() + "&appIDType=1&devID="));
		assertTrue(calls.get(1), calls.get(1).startsWith("POST /nusdk/event ") && calls.get(1).contains("type=UNITE.INIT")
			&& calls.get(1).contains("values[game_id]=77") && calls.get(1).contains("values[unite_ver]=2.2"));
		// replayed once the core is ready
		assertTrue(AdBar.isStarted());
		// The bar started after the init reports 1|4 for the 16 and 4 passed before it, the same
		// mask the set-anchors call gives in the ad bar tests.
		assertEquals(1 | 4, AdBar.getPosition());
		// Once the core is ready, the same show fetches alert group 3 from the server.
		NUSDKManager.JShowAlertWindow(3);
		DrmTestSupport.waitUntil(() -> NuSdkRoutes.requests().stream().anyMatch(r -> r.startsWith("GET /nusdk/naw?awid=3")), 10000);
	}

	@Test
	public void initErrorsReachTheListenerAndInitIsRetried() throws Exception
	{
		Activity activity = NuSdkTestSupport.activityWithLayout();
		NuSdkTestSupport.Recorder heard = NuSdkTestSupport.startCore(activity);
		DrmTestSupport.waitUntil(heard::initDone, 10000);
		// Puts the core back to uninitialised, so init can run again in the same process.
		NuCore.onDestroy(activity); // a new start of the game: fail its first two tries
		NuSdkRoutes.failInits(1);
		NuSdkRoutes.initsWithoutCookie(1);
		heard = new NuSdkTestSupport.Recorder();
		// A 1 retry delay lets the two failed tries be retried quickly. -1 is restored below, so
		// no retry thread outlives the test.
		NuCore.SetNuCoreRetryDelay(1);
		NuCore.init(new NuCore.ConfigInfo(Activity.class, 0, "1.0.0-test", NuSdkTestSupport.GAME_KEY, Config.eMarket.Google), activity, heard);
		DrmTestSupport.waitUntil(heard::initDone, 15000);
		NuCore.SetNuCoreRetryDelay(-1);

		List<String> kinds = heard.heard.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList());
		// a reply without the session, then 500 from the server, then success
		assertEquals("[Initialize, Initialize, CoreInitSuccess]", kinds.toString());
		// Four UNITE.INIT requests: one from the first init, then three from the second (reply
		// without session, 500, success).
		assertEquals(4, NuSdkRoutes.requests().stream().filter(r -> r.contains("UNITE.INIT")).count());
	}

	@Test
	public void lifecycleReportsThePushClickAndDrivesTheAdBar() throws Exception
	{
		Activity activity = NuSdkTestSupport.activityWithLayout();
		NuSdkTestSupport.initCore(activity);
		AtomicInteger clicks = new AtomicInteger();
		NuCore.setPushCallback(clicks::incrementAndGet);
		// The onClick extra marks the activity as opened from a push. onResume reports it as
		// PUSH.CLICK and removes it.
		activity.getIntent().putExtra("onClick", true);
		// The resume count is read as a baseline, since earlier resumes in the same process may
		// already have counted.
		int resumes = AdInterstitials.getResumeCount();

		NuCore.onResume(activity, new RelativeLayout(activity));
		DrmTestSupport.waitUntil(() -> clicks.get() == 1, 10000);
		assertTrue(NuSdkRoutes.requests().stream().anyMatch(r -> r.startsWith("GET /nusdk/event?type=PUSH.CLICK&campaign_id=0&state=out")));
		assertFalse(activity.getIntent().hasExtra("onClick"));
		assertEquals(resumes + 1, AdInterstitials.getResumeCount());
		assertFalse(AdBar.isPaused());

		NuCore.onPause(activity);
		assertTrue(AdBar.isPaused());

		// The bar is started here so the next asserts show that onDestroy stops it and clears the
		// init state.
		AdBar.start();
		NuCore.onDestroy(activity);
		assertFalse(AdBar.isStarted());
		assertFalse(NuCore.isInitSuccessfull());
	}
}
