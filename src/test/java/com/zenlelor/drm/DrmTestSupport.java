package com.zenlelor.drm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the licence tests. */
public final class DrmTestSupport
{
	/** The game activity that APP_ACTIVITY names while the real one is not in the build yet. */
	public static class Game extends Activity
	{
	}

	private DrmTestSupport()
	{
	}

	/** Points the APP_ACTIVITY entries of the launcher and of DRMModule at {@link Game}. */
	public static void useGameStandIn() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		PackageManager pm = ctx.getPackageManager();
		for (Class<?> c : new Class<?>[] { StartupActivity.class, DRMModule.class })
		{
			ActivityInfo info = pm.getActivityInfo(new ComponentName(ctx, c), PackageManager.GET_META_DATA);
			info.metaData.putString("APP_ACTIVITY", Game.class.getName());
			shadowOf(pm).addOrUpdateActivity(info);
		}
	}

	/** Loads settings as StartupActivity does and picks the type. */
	public static void selectType(Activity host, DRMModule.Type type)
	{
		DRMModule.settings = new DRMModule.Settings(host);
		DRMModule.type = type;
	}

	/** Runs the main looper until the condition holds; timers and worker threads post to it. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		// Counted in steps: Robolectric's clock stands still in the instrumented packages.
		for (long waited = 0; ; waited += 50)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (waited > timeoutMs)
			{
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			Thread.sleep(50);
		}
	}
}
