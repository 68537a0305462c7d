package com.zenlelor.nusdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.nusdk.NuSdkTestSupport;
import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AdInterstitials;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.NuSdkRoutes;

@RunWith(RobolectricTestRunner.class)
public class NuCoreTest
{
	@Test
	public void initAsksTheRedirectorThenOpensASession() throws Exception
	{
		Activity activity = NuSdkTestSupport.activityWithLayout();
		NuSdkTestSupport.Recorder heard = NuSdkTestSupport.initCore(activity);

		assertTrue(NuCore.isInitSuccessfull());
		assertEquals(NuSdkRoutes.GAME_ID, NuCore.getGameId());
		assertTrue(NuCore.getSessionId().startsWith("sess"));
		assertTrue(NuCore.getServerUrl("Alert Window").endsWith("/nusdk/naw"));
		List<String> calls = NuSdkRoutes.requests();
		assertTrue(calls.get(0), calls.get(0).contains("/nusdk/sdr?appID=" + activity.getPackageName() + "&appIDType=1&devID="));
		assertTrue(calls.get(1), calls.get(1).startsWith("POST /nusdk/event ") && calls.get(1).contains("type=UNITE.INIT")
			&& calls.get(1).contains("values[game_id]=77") && calls.get(1).contains("values[unite_ver]=2.2"));
		assertEquals(1, heard.heard.size());
	}

	@Test
	public void initErrorsReachTheListenerAndInitIsRetried() throws Exception
	{
		Activity activity = NuSdkTestSupport.activityWithLayout();
		NuSdkTestSupport.Recorder heard = NuSdkTestSupport.startCore(activity);
		DrmTestSupport.waitUntil(heard::initDone, 10000);
		NuCore.onDestroy(activity); // a new start of the game: fail its first two tries
		NuSdkRoutes.failInits(1);
		NuSdkRoutes.initsWithoutCookie(1);
		heard = new NuSdkTestSupport.Recorder();
		NuCore.SetNuCoreRetryDelay(1);
		NuCore.init(new NuCore.ConfigInfo(Activity.class, 0, "1.0.0-test", NuSdkTestSupport.GAME_KEY, Config.eMarket.Google), activity, heard);
		DrmTestSupport.waitUntil(heard::initDone, 15000);
		NuCore.SetNuCoreRetryDelay(-1);

		List<String> kinds = heard.heard.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList());
		// a reply without the session, then 500 from the server, then success
		assertEquals("[Initialize, Initialize, CoreInitSuccess]", kinds.toString());
		assertEquals(4, NuSdkRoutes.requests().stream().filter(r -> r.contains("UNITE.INIT")).count());
	}

	@Test
	public void lifecycleReportsThePushClickAndDrivesTheAdBar() throws Exception
	{
		Activity activity = NuSdkTestSupport.activityWithLayout();
		NuSdkTestSupport.initCore(activity);
		AtomicInteger clicks = new AtomicInteger();
		NuCore.setPushCallback(clicks::incrementAndGet);
		activity.getIntent().putExtra("onClick", true);
		int resumes = AdInterstitials.getResumeCount();

		NuCore.onResume(activity, new RelativeLayout(activity));
		DrmTestSupport.waitUntil(() -> clicks.get() == 1, 10000);
		assertTrue(NuSdkRoutes.requests().stream().anyMatch(r -> r.startsWith("GET /nusdk/event?type=PUSH.CLICK&campaign_id=0&state=out")));
		assertFalse(activity.getIntent().hasExtra("onClick"));
		assertEquals(resumes + 1, AdInterstitials.getResumeCount());
		assertFalse(AdBar.isPaused());

		NuCore.onPause(activity);
		assertTrue(AdBar.isPaused());

		AdBar.start();
		NuCore.onDestroy(activity);
		assertFalse(AdBar.isStarted());
		assertFalse(NuCore.isInitSuccessfull());
	}
}
