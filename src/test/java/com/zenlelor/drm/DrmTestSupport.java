package com.zenlelor.drm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.function.BooleanSupplier;


/** Shared steps of the licence tests. */
public final class DrmTestSupport
{
	private DrmTestSupport()
	{
	}

	/** Loads settings as StartupActivity does and picks the type. */
	public static void selectType(Activity host, DRMModule.Type type)
	{
		// Settings are loaded from the host before the type is chosen.
		DRMModule.settings = new DRMModule.Settings(host);
		DRMModule.type = type;
	}

	/** Runs the main looper until the condition holds; timers and worker threads post to it. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		// Counted in steps: Robolectric's clock stands still in the instrumented packages.
		for (long waited = 0; ; waited += 50)
		{
			// Idle first, so work already posted is seen before the first check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			// The condition gets one last check before failing. Time is counted in 50 ms steps, so
			// 10000 ms allows about 200 sleeps, and real time can run longer.
			if (waited > timeoutMs)
			{
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			Thread.sleep(50);
		}
	}
}
