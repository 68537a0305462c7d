/*
 * Drives live tuning end to end in the mode where the engine shows its own UI. Each test starts
 * the game through LiveTuningTestSupport and sets what the update server offers and what storage
 * exists. It then calls NUSDKManager's J entry points as the engine would and compares the ordered
 * engine callbacks that Engine records. The run helper clears the recorded calls, starts a check,
 * waits for JLiveTuningBusy to turn false, stops a failed run and waits for the worker thread, so
 * each step sees only its own callbacks and no run overlaps the next. Files land in the NLT2
 * folder under the app's files directory, and SQL results and pack versions are read back from the
 * manager's database.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.nusdk.NuSdkTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.natives.Engine;
import standin.server.LiveTuningRoutes;

/** Live tuning with the engine's own UI (NLTIsInvisible): NUSDKManager's listener carries everything to the engine. */
@RunWith(RobolectricTestRunner.class)
public class LiveTuningInvisibleTest
{
	/**
	 * Runs after every test; the next test's LiveTuningTestSupport.start resets the manager's
	 * static fields before the game starts again.
	 */
	@After
	public void endGame()
	{
		NuSdkTestSupport.endGame();
	}

	/** The engine starts a check (JInitNLT) and waits until it is over; gives what it was told. */
	private static String run(String trigger, boolean ends) throws Exception
	{
		// Clearing first makes told() report only the callbacks of this run.
		Engine.clear();
		NUSDKManager.JInitNLT(true, trigger);
		LiveTuningTestSupport.awaitRun();
		if (!ends)
		{
			// a failed run waits for the next start: the engine stops it
			NUSDKManager.JNLTStopDownload();
			// Idling the main looper runs any main-thread work the stop queued, so the worker can
			// finish before awaitWorker joins it.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waiting for the worker too keeps its last writes (files, database, saved config) from
		// racing the assertions or the next run.
		LiveTuningTestSupport.awaitWorker();
		return LiveTuningTestSupport.told();
	}

	@Test
	public void noUpdateSucceedsThenAnUpdateIsDownloadedAndInstalled() throws Exception
	{

		// With external storage removed, only the files directory is a place to store downloads;
		// registerStats gives it room.
		main activity = LiveTuningTestSupport.start(true, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);

		// the engine may start it with no trigger (JInitNLT(true, null))
		assertEquals("[NLTSetCurrentState[0]]", run(null, true));

		// old.txt is created in the live folder so that the update's DEL command has something to
		// remove.
		File live = LiveTuningTestSupport.liveDir(activity);
		File old = new File(live, "old.txt");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[] { 1 });
		byte[] level = "level=2".getBytes(StandardCharsets.UTF_8);
		// Exactly 6000 bytes, so the length of the unpacked m1.map can be checked below.
		byte[] map = new byte[6000];
		Arrays.fill(map, (byte) 'm');
		// The update holds two SQL statements, a plain COPY and a DEL, plus pack maps at version 3
		// whose single file is a zip to unpack; copy() also puts each file's bytes on the server
		// and writes its CRC and size into the command.
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"2\",\"file\":["
			+ "{\"command\":\"SQL\",\"body\":\"CREATE TABLE IF NOT EXISTS Tuning (name TEXT PRIMARY KEY, value TEXT)\"},"
			+ "{\"command\":\"SQL\",\"body\":\"INSERT OR REPLACE INTO Tuning VALUES ('speed', '12')\"},"
			+ LiveTuningTestSupport.copy("data/level.txt", "level.txt", level, false) + ","
			+ "{\"command\":\"DEL\",\"dest\":\"old.txt\"}],"
			+ "\"pack\":[{\"name\":\"maps\",\"version\":\"3\",\"file\":["
			+ LiveTuningTestSupport.copy("maps/maps.zip", "maps.zip", LiveTuningRoutes.zip(Collections.singletonMap("m1.map", map)), true) + "]}]}}");

		// both memories have room: the engine is asked where, and answers internal
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is mounted and given room as well, so there are two choices and the
		// manager asks the engine where to download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		Engine.clear();
		NUSDKManager.JInitNLT(true, "boot");
		// The answer is given only once the question has been recorded, since the run waits for it
		// on its worker.
		DrmTestSupport.waitUntil(() -> !Engine.calls("requestNLTDownloadLocation").isEmpty(), 20000);
		// Answering 1 picks internal memory here: SetNLTDownloadDir is asserted below to be the
		// NLT2 folder.
		NUSDKManager.JLiveTuningSetDownloadLocation(1);
		LiveTuningTestSupport.awaitRun();
		// The location question sits between the two state-3 calls, after the update was found;
		// progress calls are left out of told() and checked separately below.
		assertEquals("[NLTUpdateFound[], NLTSetCurrentState[2], NLTSetCurrentState[3], requestNLTDownloadLocation[], NLTSetCurrentState[3], NLTSetCurrentState[5], NLTSetCurrentState[0]]",
			LiveTuningTestSupport.told());
		assertFalse(Engine.calls("NLTSetCurrentProgress").isEmpty());
		assertEquals("SetNLTDownloadDir[" + live.getPath() + "]", Engine.calls("SetNLTDownloadDir").get(0));
		// Installation results are read only after the worker has ended.
		LiveTuningTestSupport.awaitWorker();
		assertEquals("level=2", new String(Files.readAllBytes(new File(live, "data/level.txt").toPath()), StandardCharsets.UTF_8));
		// The zip was unpacked into maps/ and its 6000-byte entry kept whole.
		assertEquals(6000, new File(live, "maps/m1.map").length());
		assertFalse(old.exists());
		// The chosen folder is both given back to the engine and saved in LiveTuningDM.CFG
		// together with the new appver.
		assertEquals(live.getPath(), NUSDKManager.JGetDownloadPath());
		assertEquals(live.getPath(), LiveTuningTestSupport.savedConfig(activity).get("SaveDirNLT"));
		assertEquals("2", LiveTuningTestSupport.savedConfig(activity).get("appver"));
		// SQL commands ran on the manager's database in the files directory; Packs holds the pack
		// version as an integer, 3 from the string "3".
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(activity.getFilesDir(), SQLDBManager.DB_NAME).getPath(), null, 0);
			Cursor tuning = db.rawQuery("SELECT value FROM Tuning WHERE name = 'speed'", null);
			Cursor pack = db.rawQuery("SELECT version FROM Packs WHERE name = 'maps'", null))
		{
			// Both cursors must have a row before column 0 is read.
			assertTrue(tuning.moveToFirst() && pack.moveToFirst());
			assertEquals("12", tuning.getString(0));
			assertEquals(3, pack.getInt(0));
		}
		// the next check finds nothing new: the game sent what it holds
		assertEquals("[NLTSetCurrentState[0]]", run("boot", true));

		// nothing to download: a new version of the pack, then a delete, are still installed
		String installed = "[NLTUpdateFound[], NLTSetCurrentState[2], NLTSetCurrentState[3], NLTSetCurrentState[0]]";
		// Pack maps moves from version 3 to 4 with no files, checked in the Packs table below.
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[],\"pack\":[{\"name\":\"maps\",\"version\":\"4\",\"file\":[]}]}}");
		assertEquals(installed, run("boot", true));
		// This offer holds only a DEL of the file the first update copied.
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"3\",\"file\":[{\"command\":\"DEL\",\"dest\":\"data/level.txt\"}],\"pack\":[]}}");
		assertEquals(installed, run("boot", true));
		assertFalse(new File(live, "data/level.txt").exists());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(activity.getFilesDir(), SQLDBManager.DB_NAME).getPath(), null, 0);
			Cursor pack = db.rawQuery("SELECT version FROM Packs WHERE name = 'maps'", null))
		{
			assertTrue(pack.moveToFirst());
			assertEquals(4, pack.getInt(0));
		}
		// After both installs, a new check finds nothing to do.
		assertEquals("[NLTSetCurrentState[0]]", run("boot", true));
	}

	@Test
	public void aFirstCheckTheServerFailsEndsTheRun() throws Exception
	{
		LiveTuningTestSupport.start(true, null);
		// Every update request now answers HTTP 500.
		LiveTuningRoutes.setUpdateStatus(500);

		// No callback reaches the engine, and exactly one POST was made during the run.
		assertEquals("[]", run("boot", false));
		assertEquals(1, LiveTuningRoutes.posts().size());
	}

	@Test
	public void aBadFileOrAServerErrorFailsTheUpdateUntilItIsOfferedRight() throws Exception
	{
		main activity = LiveTuningTestSupport.start(true, null);
		// Same single internal memory as the first test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
		byte[] good = "good".getBytes(StandardCharsets.UTF_8);
		// A bad file is made by replacing the real CRC in its COPY command with 1, so the download
		// does not match.
		File live = LiveTuningTestSupport.liveDir(activity);
		// a file outside packs that does not match its CRC
		String badSingle = LiveTuningTestSupport.copy("n.txt", "n.txt", good, false).replace("\"crc\":" + LiveTuningRoutes.crc(good), "\"crc\":1");
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"2\",\"file\":[" + badSingle + "],\"pack\":[]}}");
		// The run stops after state 2 with no install state, and the mismatched file is not left
		// in the live folder.
		assertEquals("[NLTUpdateFound[], NLTSetCurrentState[2]]", run("boot", false));
		assertFalse(new File(live, "n.txt").exists());

		String bad = LiveTuningTestSupport.copy("a.txt", "a.txt", good, false).replace("\"crc\":" + LiveTuningRoutes.crc(good), "\"crc\":1");
		// the pack's first file does not match its CRC; its last one does
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"2\",\"file\":[],\"pack\":[{\"name\":\"p\",\"version\":\"1\",\"file\":["
			+ bad + "," + LiveTuningTestSupport.copy("b.txt", "b.txt", good, false) + "]}]}}");
		assertEquals("[NLTUpdateFound[], NLTSetCurrentState[2]]", run("boot", false));
		// b.txt matched its CRC, yet it is not installed because another file of its pack failed.
		assertFalse(new File(live, "b.txt").exists());

		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"2\",\"file\":[],\"pack\":[{\"name\":\"p\",\"version\":\"1\",\"file\":["
			+ LiveTuningTestSupport.copy("c.txt", "c.txt", good, false) + "]}]}}");
		// Now the file download answers 500 while the update request still succeeds.
		LiveTuningRoutes.setFileStatus(500);
		assertEquals("[NLTUpdateFound[], NLTSetCurrentState[2]]", run("boot", false));

		LiveTuningRoutes.setUpdateStatus(500);
		assertEquals("[]", run("boot", false));
		// Four runs in this test, one POST each, the last of them refused.
		assertEquals(4, LiveTuningRoutes.posts().size());

		// the pack offered again with its good file only, which the failed run downloaded: it is installed
		LiveTuningRoutes.setUpdateStatus(200);
		LiveTuningRoutes.setUpdate("{\"update\":{\"appver\":\"2\",\"file\":[],\"pack\":[{\"name\":\"p\",\"version\":\"1\",\"file\":["
			+ LiveTuningTestSupport.copy("b.txt", "b.txt", good, false) + "]}]}}");
		// The install states 3 and 0 show the pack went in; b.txt then holds the 4 bytes of good.
		assertEquals("[NLTUpdateFound[], NLTSetCurrentState[2], NLTSetCurrentState[3], NLTSetCurrentState[0]]", run("boot", true));
		assertEquals(good.length, new File(live, "b.txt").length());
		// A further check finds nothing new, so version 1 of pack p was recorded.
		assertEquals("[NLTSetCurrentState[0]]", run("boot", true));
	}
}
