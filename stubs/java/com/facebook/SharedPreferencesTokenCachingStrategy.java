package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the Facebook SDK 3.x token cache: the access token kept in the app's preferences. */
public class SharedPreferencesTokenCachingStrategy
{
	private static final String PREFS = "com.facebook.standin.token";
	private static final String TOKEN = "token";

	private final SharedPreferences prefs;

	public SharedPreferencesTokenCachingStrategy(Context context)
	{
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	String load()
	{
		return prefs.getString(TOKEN, null);
	}

	void save(String token)
	{
		prefs.edit().putString(TOKEN, token).commit();
	}

	void clear()
	{
		prefs.edit().clear().commit();
	}
}
