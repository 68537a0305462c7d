/*
 * Drives live tuning in the mode where the SDK shows BusyStateActivity itself. The engine's
 * JInitNLT makes the game start that screen; the tests build it with Robolectric from the captured
 * intent and operate it by clicking its buttons or pressing back. Each test sets storage and the
 * offered update, waits for views to change visibility, and checks that the screen finishes and
 * which engine callbacks were recorded. In the four tests here the engine hears only nativePause
 * and, on success, a final state 0. Runs and worker threads are awaited before the results are
 * read.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellafen.gamestick.pacmantournaments.R;
import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.nusdk.NuSdkTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.natives.Engine;
import standin.server.LiveTuningRoutes;

/** Live tuning shown on the busy-state screen, as the engine starts it through NUSDKManager. */
@RunWith(RobolectricTestRunner.class)
public class LiveTuningVisibleTest
{
	/**
	 * Ends the game so the next test's start() can reset the manager's state.
	 */
	@After
	public void endGame()
	{
		NuSdkTestSupport.endGame();
	}

	/** The engine starts a check (JInitNLT); gives the screen the game opens once the update is found. */
	private static BusyStateActivity startUpdate(main game) throws Exception
	{
		// Clearing first makes told() report only this run.
		Engine.clear();
		NUSDKManager.JInitNLT(true, "boot");
		Intent[] started = new Intent[1];
		// Each poll drains the activities the game started and keeps the first BusyStateActivity;
		// any other started activity is skipped.
		DrmTestSupport.waitUntil(() -> {
			for (Intent i; started[0] == null && (i = shadowOf(game).getNextStartedActivity()) != null;)
				if (i.getComponent().getClassName().equals(BusyStateActivity.class.getName()))
					started[0] = i;
			return started[0] != null;
		}, 20000);
		// The start is only recorded, so the screen is created here from its intent, setup()
		// taking it through create, start and resume.
		return Robolectric.buildActivity(BusyStateActivity.class, started[0]).setup().get();
	}

	private static boolean shown(Activity screen, int id)
	{
		// True only for VISIBLE, so GONE and INVISIBLE both count as hidden.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String info(Activity screen)
	{
		// The screen's info line, where messages such as the missing space appear.
		return ((TextView) screen.findViewById(R.id.tvBusyStateInfoText)).getText().toString();
	}

	@Test
	public void progressThenTheStorageChoiceThenConfirmEndsIt() throws Exception
	{
		// false selects the visible mode, in which the screen rather than the engine handles the
		// run.
		main activity = LiveTuningTestSupport.start(false, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
		// Both memories mounted with room, so the screen has to offer a choice.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		byte[] level = "level=3".getBytes(StandardCharsets.UTF_8);
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[" + LiveTuningTestSupport.copy("level.txt", "level.txt", level, false) + "],\"pack\":[]}}");

		BusyStateActivity screen = startUpdate(activity);
		assertEquals("The Awesome Live Tuning", ((TextView) screen.findViewById(R.id.tvBusyStateTitle)).getText().toString());
		// The check runs on another thread, so the choice row is waited for before the progress
		// bar and buttons are read.
		DrmTestSupport.waitUntil(() -> shown(screen, R.id.llHorizontalLayout), 20000);
		assertTrue(shown(screen, R.id.pbBusyStateProgress));
		assertEquals(1000, ((ProgressBar) screen.findViewById(R.id.pbBusyStateProgress)).getProgress());
		screen.findViewById(R.id.bButtonInternal).performClick();

		// After the internal choice the download runs; the choice row is hidden and confirm
		// appears.
		DrmTestSupport.waitUntil(() -> shown(screen, R.id.bButtonConfirm), 20000);
		assertFalse(shown(screen, R.id.llHorizontalLayout));
		screen.findViewById(R.id.bButtonConfirm).performClick();
		LiveTuningTestSupport.awaitRun();
		LiveTuningTestSupport.awaitWorker();
		// the game's rendering paused for the screen; the engine hears of the success
		assertEquals("[nativePause[], NLTSetCurrentState[0]]", LiveTuningTestSupport.told());
		// The engine never heard of the update or the location; the screen handled both and closed
		// itself.
		assertTrue(screen.isFinishing());
		// The file landed in NLT2, the internal folder.
		assertEquals(level.length, new File(LiveTuningTestSupport.liveDir(activity), "level.txt").length());
	}

	@Test
	public void anUpdateWithNothingToDownloadInstallsAndClosesTheScreen() throws Exception
	{
		main activity = LiveTuningTestSupport.start(false, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
		// Only a pack version change with no files, so no download or choice is needed.
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[],\"pack\":[{\"name\":\"maps\",\"version\":\"4\",\"file\":[]}]}}");

		BusyStateActivity screen = startUpdate(activity);
		LiveTuningTestSupport.awaitRun();
		LiveTuningTestSupport.awaitWorker();
		// Idling runs pending main-thread work, such as the screen closing, before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[nativePause[], NLTSetCurrentState[0]]", LiveTuningTestSupport.told());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backCancelsTheUpdate() throws Exception
	{
		main activity = LiveTuningTestSupport.start(false, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
		// A 100-byte file whose downloads are held on the server, so back is pressed while the
		// download is still waiting.
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[" + LiveTuningTestSupport.copy("level.txt", "level.txt", new byte[100], false) + "],\"pack\":[]}}");
		LiveTuningRoutes.holdDownloads();

		BusyStateActivity screen = startUpdate(activity);
		screen.onBackPressed();
		// Releasing lets the worker go on and see the cancel.
		LiveTuningRoutes.releaseDownloads();
		DrmTestSupport.waitUntil(() -> shown(screen, R.id.bButtonConfirm), 20000);
		screen.findViewById(R.id.bButtonConfirm).performClick();
		LiveTuningTestSupport.awaitRun();
		LiveTuningTestSupport.awaitWorker();
		assertTrue(screen.isFinishing());
		// Only the pause is reported: the cancelled update sends no final state and its file is
		// never written.
		assertEquals("[nativePause[]]", LiveTuningTestSupport.told());
		assertFalse(new File(LiveTuningTestSupport.liveDir(activity), "level.txt").exists());
	}

	@Test
	public void notEnoughSpaceShowsTheIncompleteMessage() throws Exception
	{
		// an earlier update chose the internal memory
		main activity = LiveTuningTestSupport.start(false, LiveTuningTestSupport.liveDir(RuntimeEnvironment.getApplication()).getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 2, 2, 2);
		// Both the files directory and the data directory report only 2 blocks, too few for the
		// zip.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2, 2, 2);
		byte[] zip = LiveTuningRoutes.zip(Collections.singletonMap("big.map", new byte[20000]));
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[" + LiveTuningTestSupport.copy("maps.zip", "maps.zip", zip, true) + "],\"pack\":[]}}");

		BusyStateActivity screen = startUpdate(activity);
		DrmTestSupport.waitUntil(() -> shown(screen, R.id.bButtonConfirm), 20000);
		// The confirm step carries the not-enough-space text instead of an install.
		assertEquals("Not enough space in the internal memory. (12 KB missing)", info(screen));
		screen.findViewById(R.id.bButtonConfirm).performClick();
		LiveTuningTestSupport.awaitRun();
		// The failed run still waits, so it is stopped as the engine would, and the main looper is
		// idled so the screen can finish.
		NUSDKManager.JNLTStopDownload();
		shadowOf(Looper.getMainLooper()).idle();
		LiveTuningTestSupport.awaitWorker();
		// Only the pause reaches the engine, with no final state.
		assertEquals("[nativePause[]]", LiveTuningTestSupport.told());
		assertTrue(screen.isFinishing());
	}
}
