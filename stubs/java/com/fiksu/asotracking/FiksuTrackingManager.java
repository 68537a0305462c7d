package com.fiksu.asotracking;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for Fiksu's install-tracking SDK. Its reports go to the maker's servers, which are not
 * reached from here, so initialising only notes the application.
 */
public class FiksuTrackingManager
{
	private static Application application;

	public static void initialize(Application app)
	{
		application = app;
		Log.d("FiksuTrackingManager", "initialize " + (app != null ? app.getPackageName() : null));
	}
}
