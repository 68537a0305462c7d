package com.zenlelor.util.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Log helper of the service kit: to the Android log, to a log file, or both.
 * The log file lives in the temporary folder of the process (the app's cache folder on Android).
 */
public class UtilLog
{
	public enum eOutTarget
	{
		Log, File, LogAndFile
	}

	private static final String LOG_FILE = "nusdk_log.txt";

	private static File getLogFile()
	{
		// Uses the working directory when java.io.tmpdir is unset.
		return new File(System.getProperty("java.io.tmpdir", "."), LOG_FILE);
	}

	public static void d(String tag, String msg)
	{
		print(eOutTarget.Log, Log.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg)
	{
		print(eOutTarget.Log, Log.INFO, tag, msg);
	}

	public static void e(String tag, String msg)
	{
		print(eOutTarget.Log, Log.ERROR, tag, msg);
	}

	/**
	 * @param target where the line goes
	 * @param priority an android.util.Log priority (6 = Log.ERROR)
	 */
	public static void print(eOutTarget target, int priority, String tag, String msg)
	{
		if (msg == null)
			msg = "null";
		// LogAndFile passes both tests and goes to both outputs.
		if (target != eOutTarget.File)
			Log.println(priority, tag, msg);
		if (target != eOutTarget.Log)
		{
			// Locks on the class, the same monitor that clearLogFile holds, so a write and a
			// delete never interleave.
			synchronized (UtilLog.class)
			{
				// The file is opened in append mode and closed after every line, so each line is
				// written out before print returns.
				try (FileWriter out = new FileWriter(getLogFile(), true))
				{
					out.write(tag + ": " + msg + "\n");
				}
				catch (IOException e)
				{
					Log.e("UtilLog", "Cannot write the log file: " + e.getMessage());
				}
			}
		}
	}

	/** Empties the log file. */
	public static synchronized void clearLogFile()
	{
		// The next file write creates a new file.
		getLogFile().delete();
	}
}
