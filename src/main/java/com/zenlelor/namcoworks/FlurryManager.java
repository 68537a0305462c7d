/*
 * Forwards analytics calls to FlurryAgent. The activity and API key are kept in static fields so
 * the lifecycle hooks can end a session and start it again. SetContext should run before
 * JInitFlurry for the session to start at once.
 */
package com.zenlelor.namcoworks;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryManager
{
	static main m_MainObject = null;
	static String m_Key = null;
	public static String tag = "FlurryManager";
	
	public static void SetContext(main c)
	{
		m_MainObject = c;
		Log.i(tag, "init Fliurry Manager");
	}
	
	public static void JInitFlurry(String key)
	{
		// The key is stored even when no activity is set yet, so a later onResume can start the
		// session.
		m_Key = key;
		if (m_MainObject != null)
			FlurryAgent.onStartSession(m_MainObject, key);
	}
	
	public static void JLogEvent(String event)
	{
		FlurryAgent.logEvent(event);
		Log.i(tag, "Logging Flurry Event: "+ event);
	}
	
	public static void JLogTimedEvent(String event)
	{
		FlurryAgent.logEvent(event, true);
		Log.i(tag, "Logging Flurry Tiemd Event: "+ event);
	}
	public static void JEndTimedEvent(String event)
	{
		FlurryAgent.endTimedEvent(event);
		Log.i(tag, "Logging Flurry Timed Event End. Event : "+event);
	}
	
	
	/**
	 * Reads parametersCount entries from both arrays, so each array must hold at least that many.
	 * A repeated name keeps its last value. A count of zero logs the event with an empty map.
	 */
	public static void JLogEventWithParameters(String event, String[] parameterNames,String[] parameterValues, int parametersCount, boolean timed)
	{
		Log.i(tag, "Logging Flurry Event.Timed: "+timed);
		HashMap<String,String> flurryParameters = new HashMap<String,String>();
		for(int i=0;i<parametersCount;i++)
		{
			flurryParameters.put(parameterNames[i], parameterValues[i]);
			Log.i(tag, "Parameter: "+ parameterNames[i] +" for key: "+ parameterValues[i] );
		}
		FlurryAgent.logEvent(event,flurryParameters,timed);
	}
	
	
	
	
	public static void onDestroy()
	{
		if (m_MainObject != null)
			FlurryAgent.onEndSession(m_MainObject);	
	}
	
	/**
	 * onPause ends the session and onResume starts it again with the stored key, so each stretch
	 * in the foreground is a separate session.
	 */
	public static void onPause()
	{
		if (m_MainObject != null)
			FlurryAgent.onEndSession(m_MainObject);
	}

	public static void onResume()
	{
		if (m_Key != null)
			FlurryAgent.onStartSession(m_MainObject, m_Key);	}	
	
	
		
}
