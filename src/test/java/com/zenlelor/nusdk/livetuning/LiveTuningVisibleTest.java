package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellafen.gamestick.pacmantournaments.R;
import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.util.file.DataFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.server.LiveTuningRoutes;

/** Live tuning shown on the busy-state screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveTuningVisibleTest
{
	private final LiveTuningTestSupport.Recorder heard = new LiveTuningTestSupport.Recorder();

	/** As NUSDKManager.JInitLiveTuning and JStartLiveTuning do it; gives the screen once the update is found. */
	private BusyStateActivity startUpdate(Activity activity) throws Exception
	{
		LiveTuningUpdateManager.setLiveTuningInvisible(false);
		LiveTuningUpdateManager.init(activity, "NLT2");
		LiveTuningUpdateManager.setBusyStateProps(0, "The Awesome Live Tuning", "Press BACK to cancel!", true,
			new BusyStateActivity.BusyStateConfigInfo(R.layout.busy_state, R.id.tvBusyStateTitle, R.id.tvBusyStateInfoText, R.id.tvBusyStateActionText,
				R.id.tvBusyStateProgressText, R.id.ivBusyStateIcon, R.id.pbBusyStateProgress, R.id.llHorizontalLayout, R.id.bButtonInternal,
				R.id.bButtonExternal, R.id.bButtonConfirm));
		LiveTuningUpdateManager.setListener(heard);
		LiveTuningUpdateManager.getAndExecuteCommands("boot");
		DrmTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		Intent started = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(BusyStateActivity.class, started).setup().get();
	}

	private static boolean shown(Activity screen, int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String info(Activity screen)
	{
		return ((TextView) screen.findViewById(R.id.tvBusyStateInfoText)).getText().toString();
	}

	@Test
	public void progressThenTheStorageChoiceThenConfirmEndsIt() throws Exception
	{
		Activity activity = LiveTuningTestSupport.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		byte[] level = "level=3".getBytes(StandardCharsets.UTF_8);
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[" + LiveTuningTestSupport.copy("level.txt", "level.txt", level, false) + "],\"pack\":[]}}");

		BusyStateActivity screen = startUpdate(activity);
		assertEquals("The Awesome Live Tuning", ((TextView) screen.findViewById(R.id.tvBusyStateTitle)).getText().toString());
		DrmTestSupport.waitUntil(() -> shown(screen, R.id.llHorizontalLayout), 20000);
		assertTrue(shown(screen, R.id.pbBusyStateProgress));
		assertEquals(1000, ((ProgressBar) screen.findViewById(R.id.pbBusyStateProgress)).getProgress());
		screen.findViewById(R.id.bButtonInternal).performClick();

		DrmTestSupport.waitUntil(() -> shown(screen, R.id.bButtonConfirm), 20000);
		assertFalse(shown(screen, R.id.llHorizontalLayout));
		screen.findViewById(R.id.bButtonConfirm).performClick();
		DrmTestSupport.waitUntil(heard::ended, 20000);
		LiveTuningTestSupport.awaitWorker();
		assertEquals("[found, success]", heard.heard.toString());
		assertTrue(screen.isFinishing());
		assertEquals(level.length, new File(LiveTuningTestSupport.liveDir(activity), "level.txt").length());
	}

	@Test
	public void backCancelsTheUpdate() throws Exception
	{
		Activity activity = LiveTuningTestSupport.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[" + LiveTuningTestSupport.copy("level.txt", "level.txt", new byte[100], false) + "],\"pack\":[]}}");
		LiveTuningRoutes.holdDownloads();

		BusyStateActivity screen = startUpdate(activity);
		screen.onBackPressed();
		LiveTuningRoutes.releaseDownloads();
		DrmTestSupport.waitUntil(() -> shown(screen, R.id.bButtonConfirm) && heard.ended(), 20000);
		screen.findViewById(R.id.bButtonConfirm).performClick();
		LiveTuningTestSupport.awaitWorker();
		assertTrue(screen.isFinishing());
		assertFalse(heard.heard.contains("success"));
		assertFalse(new File(LiveTuningTestSupport.liveDir(activity), "level.txt").exists());
	}

	@Test
	public void notEnoughSpaceShowsTheIncompleteMessage() throws Exception
	{
		Activity activity = LiveTuningTestSupport.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 2, 2, 2);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2, 2, 2);
		// an earlier update chose the internal memory
		DataFile cfg = new DataFile();
		cfg.loadDataFilePrivate(activity, "LiveTuningDM.CFG");
		HashMap<String, String> saved = new HashMap<String, String>();
		saved.put("SaveDirNLT", LiveTuningTestSupport.liveDir(activity).getPath());
		cfg.writeHash(saved);
		cfg.saveDataFile();
		byte[] zip = LiveTuningRoutes.zip(Collections.singletonMap("big.map", new byte[20000]));
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[" + LiveTuningTestSupport.copy("maps.zip", "maps.zip", zip, true) + "],\"pack\":[]}}");

		BusyStateActivity screen = startUpdate(activity);
		DrmTestSupport.waitUntil(() -> shown(screen, R.id.bButtonConfirm), 20000);
		assertEquals("Not enough space in the internal memory. (12 KB missing)", info(screen));
		screen.findViewById(R.id.bButtonConfirm).performClick();
		DrmTestSupport.waitUntil(heard::ended, 20000);
		LiveTuningUpdateManager.stop();
		LiveTuningTestSupport.awaitWorker();
		assertEquals("[found, failed]", heard.heard.toString());
		assertTrue(screen.isFinishing());
	}
}
