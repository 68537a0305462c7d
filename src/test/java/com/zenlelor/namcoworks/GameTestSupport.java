package com.zenlelor.namcoworks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zenlelor.drm.StartupActivity;
import com.zenlelor.input.NWIC_Type;
import com.zenlelor.input.NwInputControllerLib;
import com.zenlelor.network.NetworkObserver;
import com.zenlelor.nusdk.core.NuCore;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the game as the launcher does and plays the GL thread's part (Robolectric has no EGL). */
public final class GameTestSupport
{
	/** A GL that draws nothing. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	/**
	 * Static helpers only; never instantiated.
	 */
	private GameTestSupport()
	{
	}

	/** The launcher's next activity, with the device given free space and an accelerometer. */
	public static ActivityController<main> launch()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// the kit's core tries its servers once: no retry thread outlives the test
		NuCore.SetNuCoreRetryDelay(-1);
		// The files directory reports 100000 blocks total, free and available, so a free-space
		// check there finds room.
		ShadowStatFs.registerStats(ctx.getFilesDir(), 100000, 100000, 100000);
		SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager lists no sensors until one is added; this gives the game an
		// accelerometer.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// The launcher's intent carries over to main, extras included, as it would on a device.
		Intent next = shadowOf(startup).getNextStartedActivity();
		ActivityController<main> game = Robolectric.buildActivity(main.class, next).setup();
		// setup() does not give the window focus; the game gets it here before the test drives it.
		game.windowFocusChanged(true);
		return game;
	}

	/** Leaves the static state a launched game keeps in its one process as a new process has it. */
	public static void leave()
	{
		NetworkObserver.onPause();
		for (NWIC_Type type : NWIC_Type.values())
		{
			// Repeats until the lookup returns null, so every installed controller of the type
			// goes, not only the first.
			while (NwInputControllerLib.getInstalledInputController(type) != null)
			{
				NwInputControllerLib.removeInputController(type);
			}
		}
	}

	/** The GL thread's first frames: surface created and changed, then the frames draw. */
	public static void drawFrames(main game, int frames)
	{
		mainRenderer renderer = game.mGLView.mRenderer;
		// Same order as the GL thread: created, then changed to 1280x720, then the frames.
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 1280, 720);
		for (int i = 0; i < frames; i++)
		{
			renderer.onDrawFrame(GL);
		}
	}
}
