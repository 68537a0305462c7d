package com.zenlelor.nusdk;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreEvents;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

import standin.server.NuSdkRoutes;

/** Shared steps of the service kit tests: the game's part as NUSDKManager plays it. */
public final class NuSdkTestSupport
{
	public static final String GAME_KEY = "game-secret-key";

	/** What the kit told its listener, in order. */
	public static class Recorder implements NuListener
	{
		public final List<Object> heard = new CopyOnWriteArrayList<Object>();

		@Override
		public void onError(NuError error)
		{
			heard.add(error);
		}

		@Override
		public void onNotify(NuNotifyEvent event)
		{
			heard.add(event);
		}

		public boolean initDone()
		{
			return heard.stream().anyMatch(e -> e instanceof CoreEvents.CoreInitSuccess);
		}
	}

	private NuSdkTestSupport()
	{
	}

	/** A started activity whose content is a RelativeLayout, as the game's main has it. */
	public static Activity activityWithLayout()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new RelativeLayout(activity));
		return activity;
	}

	/** Starts the stand-in server's kit paths and calls NuCore.init as NUSDKManager.onCreate does. */
	public static Recorder startCore(Activity activity) throws Exception
	{
		NuSdkRoutes.install(GAME_KEY);
		Recorder recorder = new Recorder();
		NuCore.SetNuCoreRetryDelay(-1);
		NuCore.init(new NuCore.ConfigInfo(activity.getClass(), 0, "1.0.0-test", GAME_KEY, Config.eMarket.Google), activity, recorder);
		return recorder;
	}

	public static Recorder initCore(Activity activity) throws Exception
	{
		Recorder recorder = startCore(activity);
		DrmTestSupport.waitUntil(recorder::initDone, 10000);
		return recorder;
	}
}
