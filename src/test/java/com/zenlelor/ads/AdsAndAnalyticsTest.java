/*
 * Robolectric tests that call AdManagerBridge and FlurryManager statics as the engine does, then
 * check the engine callbacks recorded by Engine and the lines logged under the FlurryAgent tag.
 * PlayHaven credentials come from system properties set before launch() and cleared in tearDown.
 * PHPublisherContentRequest.failNext and offerContent set up what the next interstitial request
 * gets.
 */
package com.zenlelor.ads;

import static com.zenlelor.namcoworks.GameTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHReward;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.namcoworks.AdManagerBridge;
import com.zenlelor.namcoworks.FlurryManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.natives.Engine;

/** Interstitials, More Games and analytics, each from the call the engine makes. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest
{
	@Before
	public void setUp()
	{
		// Cleared so each test sees only the engine calls of its own run.
		Engine.clear();
	}

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
		// System properties are JVM-wide, so credentials set by one test would leak into the next
		// without this.
		System.clearProperty("standin.nmalib.playhaven.token");
		System.clearProperty("standin.nmalib.playhaven.secret");
	}

	@Test
	public void interstitialWithoutContentOrWithAnErrorFailsAndOfferedContentRewardsThenDismisses()
	{
		System.setProperty("standin.nmalib.playhaven.token", "ph-token");
		System.setProperty("standin.nmalib.playhaven.secret", "ph-secret");
		launch();

		// Nothing is offered yet, so the first request fails with "no content for level_end";
		// failNext makes the second fail with its message.
		AdManagerBridge.JLaunchInterstitial("level_end", false);
		PHPublisherContentRequest.failNext("server error");
		AdManagerBridge.JLaunchInterstitial("level_end", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("nativeInterstitialFailed[java.lang.Exception: no content for level_end]", "nativeInterstitialFailed[server error]"),
				Engine.calls("nativeInterstitialFailed"));

		PHReward reward = new PHReward();
		reward.quantity = 5;
		// The reward's quantity 5 and the placement reach the engine as nativeGotReward[5,
		// level_end], followed by the dismissal.
		PHPublisherContentRequest.offerContent(reward);
		AdManagerBridge.JLaunchInterstitial("level_end", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("nativeGotReward[5, level_end]"), Engine.calls("nativeGotReward"));
		assertEquals(Arrays.asList("nativeInterstitialDismissed[]"), Engine.calls("nativeInterstitialDismissed"));
	}

	@Test
	public void interstitialMetricNamesTheDevicesAddress() throws Exception
	{
		String metric = AdManagerBridge.GetInterstitialMetric("daily_bonus");
		// The address sits between the first ", " and the last comma; for "daily_bonus, A, B" this
		// gives A.
		String ip = metric.substring("daily_bonus, ".length(), metric.lastIndexOf(','));

		// The address must be one of the host's network interface addresses.
		assertTrue(metric, Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
				.flatMap(i -> Collections.list(i.getInetAddresses()).stream()).anyMatch(a -> a.getHostAddress().equals(ip)));
	}

	@Test
	public void moreGamesOfflineFails()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set before launch, so the game starts with no active network; an empty placement with
		// true asks for More Games.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();

		AdManagerBridge.JLaunchInterstitial("", true);
		assertEquals(Arrays.asList("nativeInterstitialFailed[]"), Engine.calls("nativeInterstitialFailed"));
	}

	@Test
	public void moreGamesThatDoNotLoadFail()
	{
		// Online this time, yet the More Games request still fails with the same empty message.
		launch();

		AdManagerBridge.JLaunchInterstitial("", true);
		assertEquals(Arrays.asList("nativeInterstitialFailed[]"), Engine.calls("nativeInterstitialFailed"));
	}

	@Test
	public void analyticsEventsReachTheAgentInTheSession()
	{
		launch();
		FlurryManager.JInitFlurry("flurry-key");
		FlurryManager.JLogEvent("level_start");
		FlurryManager.JLogTimedEvent("level");
		FlurryManager.JEndTimedEvent("level");
		// Of the two parameter pairs passed, the expected log line shows only points=1200.
		FlurryManager.JLogEventWithParameters("score", new String[] { "points", "lives" }, new String[] { "1200", "2" }, 1, false);

		List<String> agent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
		{
			agent.add(item.msg);
		}
		// The session must have started before any event; the last four lines give the events in
		// call order.
		assertTrue(agent.toString(), agent.get(0).startsWith("session started"));
		assertEquals(Arrays.asList("event level_start", "event level timed", "end level", "event score {points=1200}"),
				agent.subList(agent.size() - 4, agent.size()));
	}
}
