package com.zenlelor.nusdk;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreEvents;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ExitTrap;
import standin.natives.Engine;
import standin.server.NuSdkRoutes;

/** Shared steps of the service kit tests: the game's part as NUSDKManager plays it. */
public final class NuSdkTestSupport
{
	public static final String GAME_KEY = "game-secret-key";

	/**
	 * The controller of the last launchGame; endGame ends it and sets it back to null.
	 */
	private static ActivityController<main> running;

	/** What the kit told its listener, in order. */
	public static class Recorder implements NuListener
	{
		/**
		 * Copy-on-write so the test can stream over the list while the kit adds to it.
		 */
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
		// Tries the servers once, so no retry thread outlives the test.
		NuCore.SetNuCoreRetryDelay(-1);
		NuCore.init(new NuCore.ConfigInfo(activity.getClass(), 0, "1.0.0-test", GAME_KEY, Config.eMarket.Google), activity, recorder);
		return recorder;
	}

	/**
	 * The game started from the launcher with the kit's servers up and the engine's key set
	 * (main.onCreate runs NUSDKManager.onCreate: NuCore.init, JInitLiveTuning); the kit's static
	 * state of an earlier start is gone, as in a new process. With holdInits the core's init waits
	 * until NuSdkRoutes.releaseInits().
	 */
	public static ActivityController<main> launchGame(boolean holdInits) throws Exception
	{
		NuSdkRoutes.install(GAME_KEY);
		if (holdInits)
			NuSdkRoutes.holdInits();
		// The engine's key for the core, read from this property.
		System.setProperty("standin.nucore.key", GAME_KEY);
		// Drops the core's state of an earlier start before NUSDKManager's fields are reset.
		NuCore.onDestroy(null);
		// NUSDKManager's statics are set to their new-process values, or one test's flags would
		// carry into the next.
		for (String name : new String[] { "bNuEnabled", "m_bNuCoreInited", "m_bNLTAutoStart", "m_bNABVisible", "m_bNAWVisible" })
			field(name).set(null, false);
		field("m_pAutoStartTrigger").set(null, null);
		field("m_nNamcoBarXAnchor").set(null, 2);
		field("m_nNamcoBarYAnchor").set(null, 8);
		// Engine calls recorded by an earlier test are dropped, so the ones seen start with this
		// launch.
		Engine.clear();
		running = GameTestSupport.launch();
		return running;
	}

	/** Waits until the core's init success reached NUSDKManager.onNotify. */
	public static void awaitCoreInit() throws Exception
	{
		Field inited = field("m_bNuCoreInited");
		DrmTestSupport.waitUntil(() -> {
			try
			{
				// The lambda cannot throw the checked IllegalAccessException; field() made the
				// field accessible, and any failure surfaces as an AssertionError.
				return inited.getBoolean(null);
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		}, 10000);
	}

	/** The started game with the core initialised. */
	public static main startGame() throws Exception
	{
		main game = launchGame(false).get();
		awaitCoreInit();
		return game;
	}

	/** Ends the started game as the player does (its destroy exits) and what it leaves in static state. */
	public static void endGame()
	{
		if (running != null)
			ExitTrap.run(() -> running.pause().stop().destroy());
		running = null;
		// the game's controllers stay in the input library's list after its destroy
		GameTestSupport.leave();
		NuCore.onDestroy(null);
		System.clearProperty("standin.nlt.invisible");
	}

	private static Field field(String name) throws NoSuchFieldException
	{
		// The flags are private statics of NUSDKManager, reachable only by reflection.
		Field f = NUSDKManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * startCore, then up to 10 s for CoreInitSuccess to reach the recorder.
	 */
	public static Recorder initCore(Activity activity) throws Exception
	{
		Recorder recorder = startCore(activity);
		DrmTestSupport.waitUntil(recorder::initDone, 10000);
		return recorder;
	}
}
