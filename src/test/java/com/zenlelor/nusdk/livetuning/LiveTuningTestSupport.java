package com.zenlelor.nusdk.livetuning;

import android.content.Context;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.nusdk.NuSdkTestSupport;
import com.zenlelor.util.file.DataFile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;

import standin.natives.Engine;

import standin.server.LiveTuningRoutes;

/** Shared steps of the live tuning tests: the game's part as NUSDKManager plays it. */
final class LiveTuningTestSupport
{
	/**
	 * Static helpers only.
	 */
	private LiveTuningTestSupport()
	{
	}

	/**
	 * The game started (its onCreate runs NUSDKManager.JInitLiveTuning, which asks the engine
	 * whether live tuning is invisible) with the core initialised, the live tuning paths on the
	 * stand-in server and the manager's earlier state gone; savedDir, if given, is the live
	 * directory an earlier update saved.
	 */
	static main start(boolean invisible, String savedDir) throws Exception
	{
		// Set before the game starts, since its onCreate asks the engine whether live tuning is
		// invisible.
		System.setProperty("standin.nlt.invisible", String.valueOf(invisible));
		// Reset before the game starts, so onCreate meets a fresh manager.
		resetManager();
		if (savedDir != null)
		{
			// Written before the game starts so the manager loads this saved directory.
			DataFile cfg = new DataFile();
			cfg.loadDataFilePrivate(RuntimeEnvironment.getApplication(), "LiveTuningDM.CFG");
			HashMap<String, String> saved = new HashMap<String, String>();
			saved.put("SaveDirNLT", savedDir);
			cfg.writeHash(saved);
			cfg.saveDataFile();
		}
		main game = NuSdkTestSupport.startGame();
		LiveTuningRoutes.install(NuSdkTestSupport.GAME_KEY);
		return game;
	}

	/** What the engine was told of the run (progress left out), in order. */
	static String told()
	{
		// NLTSetCurrentProgress and SetNLTDownloadDir are left out; tests check them separately.
		return Engine.calls().stream().filter(c -> c.matches("(NLTUpdateFound|NLTSetCurrentState|requestNLTDownloadLocation|notifyNoMemory|nativePause)\\[.*"))
			.collect(Collectors.toList()).toString();
	}

	/** Waits until the run is over as the engine sees it (JLiveTuningBusy). */
	static void awaitRun() throws Exception
	{
		DrmTestSupport.waitUntil(() -> !NUSDKManager.JLiveTuningBusy(), 20000);
	}

	/** Waits until the worker thread of the last run has ended. */
	static void awaitWorker() throws Exception
	{
		Thread t = (Thread) field("m_pDMServiceThread").get(null);
		if (t != null)
		{
			// join gives up after 20 s with the thread still alive; the check after fails the wait
			// if it still lives.
			t.join(20000);
			DrmTestSupport.waitUntil(() -> !t.isAlive(), 1000);
		}
	}

	private static void resetManager() throws Exception
	{
		// The last worker may still write the statics cleared below.
		awaitWorker();
		for (Field f : LiveTuningUpdateManager.class.getDeclaredFields())
		{
			// Final statics are left alone: Field.set on a static final field throws.
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			f.setAccessible(true);
			// bAlive starts true, every other static boolean false.
			if (f.getType() == boolean.class)
				f.set(null, f.getName().equals("bAlive"));
			else if (f.getType() == int.class && f.getName().startsWith("m_nLocation") || f.getName().equals("m_nUserChoseAnOption"))
				f.set(null, 0);
		}
		field("m_pDMConfig").set(null, null);
		field("m_pDMServiceThread").set(null, null);
		LiveTuningUpdateManager.Mock_FilesDB.Tables.Packs.clear();
		LiveTuningUpdateManager.Mock_FilesDB.Tables.Files.clear();
		LiveTuningUpdateManager.listener = null;
	}

	private static Field field(String name) throws Exception
	{
		Field f = LiveTuningUpdateManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The saved live tuning settings (LiveTuningDM.CFG). */
	static HashMap<String, String> savedConfig(Context activity)
	{
		DataFile cfg = new DataFile();
		cfg.loadDataFilePrivate(activity, "LiveTuningDM.CFG");
		return cfg.readHash();
	}

	static File liveDir(Context activity)
	{
		return new File(activity.getFilesDir(), "NLT2");
	}

	static String copy(String dest, String name, byte[] data, boolean unzip)
	{
		LiveTuningRoutes.putFile(name, data);
		// The COPY carries the real CRC and byte size, so a test can swap the CRC out by text.
		return "{\"command\":\"COPY\",\"dest\":\"" + dest + "\",\"source\":\"$BASE/nusdk/nltfile/" + name + "\",\"overwrite\":false,\"crc\":"
			+ LiveTuningRoutes.crc(data) + ",\"unzip\":" + (unzip ? 1 : 0) + ",\"size\":" + data.length + "}";
	}
}
