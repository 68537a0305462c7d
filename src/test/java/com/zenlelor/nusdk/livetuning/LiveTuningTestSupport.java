package com.zenlelor.nusdk.livetuning;

import android.app.Activity;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.nusdk.NuSdkTestSupport;
import com.zenlelor.util.file.DataFile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.LiveTuningRoutes;

/** Shared steps of the live tuning tests: the game's part as NUSDKManager plays it. */
final class LiveTuningTestSupport
{
	/** The listener NUSDKManager sets, recording what the engine would be told. */
	static class Recorder implements LiveTuningUpdateListener
	{
		final List<String> heard = new CopyOnWriteArrayList<String>();
		volatile long progress;

		public void onSuccess()
		{
			heard.add("success");
		}

		public void onFailed(boolean quitApp)
		{
			heard.add("failed");
		}

		public void onStart()
		{
			heard.add("start");
		}

		public void onUpdateFound()
		{
			heard.add("found");
			LiveTuningUpdateManager.startBusyState();
		}

		public void onStateChange(BusyStateActivity.eNLTStates state)
		{
			heard.add(state.name());
		}

		public void onProgressChange(long p)
		{
			progress = Math.max(progress, p);
		}

		public void requestDownloadLocation()
		{
			heard.add("location?");
		}

		public void launchRemoveUSBDialog()
		{
			heard.add("usb");
		}

		public void onSDCardRemoved()
		{
			heard.add("sdcard");
		}

		public void notifyNoMemory(long bytesNeeded)
		{
			heard.add("nomemory");
		}

		boolean ended()
		{
			return heard.contains("success") || heard.contains("failed");
		}
	}

	private LiveTuningTestSupport()
	{
	}

	/** The core initialised, the live tuning paths on the stand-in server and the manager's earlier state gone. */
	static Activity start() throws Exception
	{
		Activity activity = NuSdkTestSupport.activityWithLayout();
		NuSdkTestSupport.initCore(activity);
		LiveTuningRoutes.install(NuSdkTestSupport.GAME_KEY);
		resetManager();
		return activity;
	}

	/** Waits until the worker thread of the last run has ended. */
	static void awaitWorker() throws Exception
	{
		Thread t = (Thread) field("m_pDMServiceThread").get(null);
		if (t != null)
		{
			t.join(20000);
			DrmTestSupport.waitUntil(() -> !t.isAlive(), 1000);
		}
	}

	private static void resetManager() throws Exception
	{
		awaitWorker();
		for (Field f : LiveTuningUpdateManager.class.getDeclaredFields())
		{
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			f.setAccessible(true);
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
	static HashMap<String, String> savedConfig(Activity activity)
	{
		DataFile cfg = new DataFile();
		cfg.loadDataFilePrivate(activity, "LiveTuningDM.CFG");
		return cfg.readHash();
	}

	static File liveDir(Activity activity)
	{
		return new File(activity.getFilesDir(), "NLT2");
	}

	static String copy(String dest, String name, byte[] data, boolean unzip)
	{
		LiveTuningRoutes.putFile(name, data);
		return "{\"command\":\"COPY\",\"dest\":\"" + dest + "\",\"source\":\"$BASE/nusdk/nltfile/" + name + "\",\"overwrite\":false,\"crc\":"
			+ LiveTuningRoutes.crc(data) + ",\"unzip\":" + (unzip ? 1 : 0) + ",\"size\":" + data.length + "}";
	}
}
