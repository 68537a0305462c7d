package com.zenlelor.nusdk.livetuning;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.log.UtilLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live tuning database: the installed files (Files: name, pack, crc) and the installed pack
 * versions (Packs: name, version). Files outside any pack have the pack "". The server's SQL
 * commands run on the same database.
 */
public class SQLDBManager
{
	private static final String TAG = "SQLDBManager";
	public static final String DB_NAME = "LiveTuning.db";

	/**
	 * One connection for the process. Every public method locks on the class, so calls never
	 * interleave.
	 */
	private static SQLiteDatabase db;

	/**
	 * Must run before any other method, since all of them use db directly.
	 */
	public static synchronized void createOrOpenDB(Context context, int type)
	{
		File f = UniteFiles.createFile(context, DB_NAME, type);
		// The same file already open leaves it as it is. A different storage type closes the old
		// database and opens the new one.
		if (db != null && db.isOpen() && new File(db.getPath()).equals(f))
			return;
		if (db != null && db.isOpen())
			db.close();
		f.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(f, null);
		// Keyed on (name, pack), so the same file name can be installed once per pack.
		db.execSQL("CREATE TABLE IF NOT EXISTS Files (name TEXT NOT NULL, pack TEXT NOT NULL, crc INTEGER, PRIMARY KEY (name, pack))");
		db.execSQL("CREATE TABLE IF NOT EXISTS Packs (name TEXT PRIMARY KEY, version INTEGER)");
	}

	/** Runs one SQL command of the server. */
	public static synchronized void executeSQL(String sql)
	{
		try
		{
			// A failing command is only logged, and the caller goes on with the next.
			db.execSQL(sql);
		}
		catch (SQLException e)
		{
			UtilLog.e(TAG, "SQL failed: " + e.getMessage());
		}
	}

	/** The installed files and packs as JSON text: {"file":[{name,pack,crc}],"pack":[{name,version}]}. */
	public static synchronized String generateFileStringJSON()
	{
		JSONObject all = new JSONObject();
		try
		{
			JSONArray files = new JSONArray();
			// Sorted by name, so the same contents always give the same text.
			try (Cursor c = db.rawQuery("SELECT name, pack, crc FROM Files ORDER BY name", null))
			{
				while (c.moveToNext())
					files.put(new JSONObject().put("name", c.getString(0)).put("pack", c.getString(1)).put("crc", c.getLong(2)));
			}
			JSONArray packs = new JSONArray();
			try (Cursor c = db.rawQuery("SELECT name, version FROM Packs ORDER BY name", null))
			{
				while (c.moveToNext())
					packs.put(new JSONObject().put("name", c.getString(0)).put("version", c.getInt(1)));
			}
			all.put("file", files).put("pack", packs);
		}
		catch (JSONException e)
		{
			// After a JSON error the result may be partial, down to {}.
			UtilLog.e(TAG, e.getMessage());
		}
		return all.toString();
	}

	/** The stored CRC of the file, -1 when it is not installed. */
	public static synchronized long getFilesDB_FileCRC(String file, String pack)
	{
		try (Cursor c = db.rawQuery("SELECT crc FROM Files WHERE name = ? AND pack = ?", new String[] { file, packName(pack) }))
		{
			// A file with no row gives -1.
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** The installed version and files of the pack, null when it was never installed. */
	public static synchronized PackSpec getPacksTable_PackSpec(String pack)
	{
		PackSpec spec = null;
		// The Packs row decides whether the pack exists. Files of a pack without a row are not
		// returned.
		try (Cursor c = db.rawQuery("SELECT version FROM Packs WHERE name = ?", new String[] { packName(pack) }))
		{
			if (!c.moveToFirst())
				return null;
			spec = new PackSpec();
			spec.Version = c.getInt(0);
		}
		try (Cursor c = db.rawQuery("SELECT name FROM Files WHERE pack = ?", new String[] { packName(pack) }))
		{
			while (c.moveToNext())
				spec.Files.add(c.getString(0));
		}
		return spec;
	}

	/** Stores the pack's version (-1 while it is being installed). */
	public static synchronized void updatePacksTable(String pack, int version)
	{
		// INSERT OR REPLACE keeps one row per pack name.
		db.execSQL("INSERT OR REPLACE INTO Packs (name, version) VALUES (?, ?)", new Object[] { packName(pack), version });
	}

	public static synchronized void updateFilesTable(String file, String pack, long crc)
	{
		db.execSQL("INSERT OR REPLACE INTO Files (name, pack, crc) VALUES (?, ?, ?)", new Object[] { file, packName(pack), crc });
	}

	public static synchronized void deleteFromFilesTable(String file, String pack)
	{
		db.execSQL("DELETE FROM Files WHERE name = ? AND pack = ?", new Object[] { file, packName(pack) });
	}

	private static String packName(String pack)
	{
		// Null and "" name the same pack, the one for files outside any pack.
		return (pack == null) ? "" : pack;
	}
}
