/*
 * Covers two gates that come before the licence check: the settings a build reads its DRM type and
 * NOOK_EAN from, and how StartupActivity handles a launch while the game's task already runs. The
 * second test fakes a running task whose base activity is the game's main class, with two
 * activities, and expects StartupActivity to finish without launching anything.
 */
package com.zenlelor.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest
{
	@Test
	public void consoleBuildReadsDrmTypeNoneFromSettings()
	{
		Activity host = Robolectric.buildActivity(Activity.class).create().get();
		DRMModule.Settings settings = new DRMModule.Settings(host);
		assertEquals("NONE", settings.get(DRMModule.Settings.ID.DRM_TYPE));
		assertEquals("0000000000000", settings.get(DRMModule.Settings.ID.NOOK_EAN));
	}

	@Test
	public void launchIntoRunningGameTaskOnlyFinishes()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(ctx, "com.zenlelor.namcoworks.main");
		task.numActivities = 2;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The settings are cleared first, so the final null check shows that StartupActivity never
		// loaded them on this path.
		DRMModule.settings = null;

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

		assertTrue(startup.isFinishing());
		assertNull(shadowOf(startup).getNextStartedActivity());
		// The settings stay null, so the early finish happened before any settings were read.
		assertNull(DRMModule.settings());
	}
}
