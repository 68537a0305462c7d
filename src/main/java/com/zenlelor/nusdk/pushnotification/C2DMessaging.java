/*
 * Keeps the push registration id and retry backoff in a private preferences file. Each setter uses
 * commit, so the value is written before the setter returns.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

/** The push registration id and the registration retry delay, kept in the app's preferences. */
public class C2DMessaging
{
	private static final String PREFS = "com.zenlelor.nusdk.c2dm";
	private static final String KEY_ID = "dm_registration";
	private static final String KEY_BACKOFF = "backoff";
	/**
	 * getBackoff returns this until setBackoff stores a value.
	 */
	private static final long DEFAULT_BACKOFF = 30000;

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getRegistrationId(Context context)
	{
		// An empty string, not null, means not registered, and clearRegistrationId writes that
		// same value.
		return prefs(context).getString(KEY_ID, "");
	}

	public static void setRegistrationId(Context context, String id)
	{
		prefs(context).edit().putString(KEY_ID, id).commit();
	}

	public static void clearRegistrationId(Context context)
	{
		setRegistrationId(context, "");
	}

	public static long getBackoff(Context context)
	{
		return prefs(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff)
	{
		prefs(context).edit().putLong(KEY_BACKOFF, backoff).commit();
	}
}
