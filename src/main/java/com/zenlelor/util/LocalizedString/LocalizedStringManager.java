package com.zenlelor.util.LocalizedString;

import android.content.Context;

import com.zenlelor.util.log.UtilLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Localized strings read from asset files, one file per language. A line is KEY=VALUE; empty lines
 * and lines starting with # are skipped; "\n" in a value is a line break. The language is the given
 * one, else the device's; a key missing in it is taken from English.
 */
public class LocalizedStringManager
{
	private static Context context;
	private static Locale locale;
	private static final Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();

	/** @param loc the language to use, or null for the device's */
	public static synchronized void init(Context ctx, Locale loc)
	{
		// The application context is kept so the static field does not hold an activity. When
		// there is none, ctx itself is used.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		locale = loc;
	}

	/** Loads an asset file for a language; a missing or unreadable file only logs. */
	public static synchronized void loadStringFile(String asset, Locale loc)
	{
		// Before init there is no asset manager, so the call does nothing.
		if (context == null)
			return;
		Map<String, String> table = new HashMap<String, String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				int eq = line.indexOf('=');
				// Lines without '=' are skipped. Only the first '=' splits the line, so a value
				// may itself contain '='.
				if (line.trim().isEmpty() || line.trim().startsWith("#") || eq < 0)
					continue;
				// Key and value are trimmed, so spaces around '=' do not matter.
				table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("\\n", "\n"));
			}
		}
		catch (IOException e)
		{
			UtilLog.e("LocalizedString", "Cannot load " + asset + ": " + e.getMessage());
			return;
		}
		// Tables are keyed by language only, so en_US and en_GB share one slot and a later load
		// replaces the earlier one. A failed load returns above and leaves the old table in place.
		tables.put(loc.getLanguage(), table);
	}

	/** The text of the key, or the key itself when it is unknown. */
	public static String getLocalizedString(String key)
	{
		return getLocalizedString(key, key);
	}

	/** The text of the key, or def when it is unknown. */
	public static synchronized String getLocalizedString(String key, String def)
	{
		if (key == null)
			return def;
		Locale loc = (locale != null) ? locale : Locale.getDefault();
		// The chosen language is tried first, then English. For English both tries read the same
		// table.
		for (String lang : new String[] { loc.getLanguage(), Locale.ENGLISH.getLanguage() })
		{
			Map<String, String> table = tables.get(lang);
			if (table != null && table.containsKey(key))
				return table.get(key);
		}
		return def;
	}
}
