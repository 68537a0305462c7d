package com.zenlelor.nusdk.file;

import android.content.Context;

import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Files of the kit by storage type: 299 the app's private files, 301 its cache, 302 its external
 * files, 303 the live tuning directory, 304 the live tuning temporary directory. Relative
 * directories are taken under the private files.
 */
public class UniteFiles
{
	public static final int PRIVATE = 299;
	public static final int CACHE = 301;
	public static final int EXTERNAL = 302;
	public static final int LIVE_DIR = 303;
	public static final int TEMP_DIR = 304;

	/**
	 * Any unknown type falls back to the app's private files, as PRIVATE does.
	 */
	private static File dir(Context context, int type)
	{
		switch (type)
		{
		case CACHE:
			return context.getCacheDir();
		case EXTERNAL:
			// May be null when external storage is not available.
			return context.getExternalFilesDir(null);
		case LIVE_DIR:
			return under(context, LiveTuningUpdateManager.getDownloadDirAbsolutePath());
		case TEMP_DIR:
			return under(context, LiveTuningUpdateManager.getTempDirAbsolutePath());
		default:
			return context.getFilesDir();
		}
	}

	/**
	 * A null path means the private files, and a relative one is taken under them. For example,
	 * "lt" becomes <files>/lt.
	 */
	private static File under(Context context, String path)
	{
		if (path == null)
			return context.getFilesDir();
		File f = new File(path);
		return f.isAbsolute() ? f : new File(context.getFilesDir(), path);
	}

	/** The file of that type, its folders made. */
	public static File createFile(Context context, String name, int type)
	{
		// name may hold subfolders, such as "a/b.txt". Their folders are made, and a failed mkdirs
		// is not reported.
		File f = new File(dir(context, type), name);
		File parent = f.getParentFile();
		if (parent != null)
			parent.mkdirs();
		return f;
	}

	/** Opens the file for writing, making its folders first. */
	public static FileOutputStream createFileOutputStream(Context context, String name, int type, boolean append) throws FileNotFoundException
	{
		return new FileOutputStream(createFile(context, name, type), append);
	}

	/** Opens the file for reading; a missing file throws FileNotFoundException. */
	public static FileInputStream createFileInputStream(Context context, String name, int type) throws FileNotFoundException
	{
		return new FileInputStream(createFile(context, name, type));
	}

	public static void deleteFileOrDeleteOnExit(File file)
	{
		// A file that cannot be deleted now is marked for removal when the VM exits.
		if (file != null && file.exists() && !file.delete())
			file.deleteOnExit();
	}
}
