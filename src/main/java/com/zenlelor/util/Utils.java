/*
 * Static helpers that report device facts: a device id, the OS name and version, the locale, the
 * model, the maker, and whether a network is connected. getUDID prefers the system's ANDROID_ID.
 * When that is empty, it keeps one random UUID in the app's private preferences, so later calls
 * return the same id.
 */
package com.zenlelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

/** Device and network helpers shared by the service kit and the ad managers. */
public class Utils
{
	private static final String PREFS = "com.zenlelor.util";
	private static final String PREF_UDID = "udid";

	/** The device id: ANDROID_ID, or an id made once and kept in the app's preferences. */
	public static String getUDID(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		// This fallback is reached only when ANDROID_ID is null or empty.
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		id = prefs.getString(PREF_UDID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			// commit writes at once, so the id is stored before it is returned; later calls read
			// it back instead of making a new one.
			prefs.edit().putString(PREF_UDID, id).commit();
		}
		return id;
	}

	public static String getOSCodename()
	{
		return "Android";
	}

	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getLocale()
	{
		return Locale.getDefault().toString();
	}

	public static String getModel()
	{
		return Build.MODEL;
	}

	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which counts as offline, just
		// as a missing ConnectivityManager does.
		return info != null && info.isConnected();
	}
}
