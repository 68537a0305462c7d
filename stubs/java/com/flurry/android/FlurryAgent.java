package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Flurry's analytics agent. The maker's servers are not reached from here: sessions
 * and events are kept in memory and written to the log under the tag "FlurryAgent" (read them with
 * Robolectric's ShadowLog).
 */
public final class FlurryAgent
{
	static final String TAG = "FlurryAgent";

	private static int sessions;
	private static String apiKey;
	private static boolean logEnabled;
	private static int logLevel = Log.WARN;
	private static final Set<String> timedEvents = new HashSet<String>();

	private FlurryAgent()
	{
	}

	public static synchronized void onStartSession(Context context, String key)
	{
		sessions++;
		apiKey = key;
		Log.i(TAG, "session started (" + sessions + " open)");
	}

	public static synchronized void onEndSession(Context context)
	{
		if (sessions > 0)
		{
			sessions--;
		}
		Log.i(TAG, "session ended (" + sessions + " open)");
	}

	public static void logEvent(String event)
	{
		logEvent(event, null, false);
	}

	public static void logEvent(String event, boolean timed)
	{
		logEvent(event, null, timed);
	}

	public static synchronized void logEvent(String event, Map<String, String> parameters, boolean timed)
	{
		if (timed)
		{
			timedEvents.add(event);
		}
		Log.i(TAG, "event " + event + (parameters != null ? " " + parameters : "") + (timed ? " timed" : "")
				+ (sessions == 0 ? " (no session)" : ""));
	}

	public static synchronized void endTimedEvent(String event)
	{
		Log.i(TAG, "end " + event + (timedEvents.remove(event) ? "" : " (not started)"));
	}

	/**
	 * Stored only; this stub logs every call whatever this flag or the level, unlike Flurry's
	 * agent.
	 */
	public static void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}

	public static void setLogLevel(int level)
	{
		logLevel = level;
	}
}
