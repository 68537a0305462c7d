/*
 * Static helpers read the app's named SharedPreferences through a context from
 * main.getGlobalContext(). SharedPreferences_Exists looks for the backing XML file on disk. The
 * getters open the named store in MODE_PRIVATE and return either the stored value or the caller's
 * default.
 */
package com.zenlelor.game.recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenlelor.namcoworks.main;

import java.io.File;

public class PreferenceManager
{	

	
	public static boolean SharedPreferences_Exists (String prefsfilestring)
	{
		boolean sharedPreferencesExists = false;
		Context thisContext = main.getGlobalContext();
		File file = new File(thisContext.getFilesDir().getAbsolutePath());
		// The shared_prefs directory is found as a sibling of the files directory, so a name of
		// "save" resolves to <parent of files dir>/shared_prefs/save.xml.
		File prefsFile = new File(file.getParentFile().getAbsolutePath() + "/shared_prefs/" + prefsfilestring + ".xml");

		if (prefsFile.exists() == true)
			{
			sharedPreferencesExists = true;
			Log.e("NamcoWorks::PreferenceManager", "SharedPreferences " + prefsfilestring + " : exists");
			}
		else
			{
			Log.e("NamcoWorks::PreferenceManager", "SharedPreferences does not exist");
			}
		return sharedPreferencesExists;
	}
	public static int SharedPreferences_GetInt(String prefsfilestring,String keyvalue,int defaultValue)
	{
		Context thisContext = main.getGlobalContext();
		// getSharedPreferences returns an empty store when no file exists, so a missing file
		// yields defaultValue rather than an error.
		SharedPreferences recoeryPreferences = thisContext.getSharedPreferences(prefsfilestring, Context.MODE_PRIVATE);
		return recoeryPreferences.getInt(keyvalue, defaultValue);
	}
	public static boolean SharedPreferences_GetBool(String prefsfilestring,String keyvalue,boolean defaultValue)
	{
		Context thisContext = main.getGlobalContext();
		SharedPreferences recoeryPreferences = thisContext.getSharedPreferences(prefsfilestring, Context.MODE_PRIVATE);
		return recoeryPreferences.getBoolean(keyvalue, defaultValue);
	}
	public static String SharedPreferences_GetString(String prefsfilestring,String keyvalue,String defaultValue)
	{
		Context thisContext = main.getGlobalContext();
		SharedPreferences recoeryPreferences = thisContext.getSharedPreferences(prefsfilestring, Context.MODE_PRIVATE);
		return recoeryPreferences.getString(keyvalue, defaultValue);
	}	
}
