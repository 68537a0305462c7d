package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost SDK. Its ads come from the maker's servers, which are not reached
 * from here, so nothing is ever cached: every request the delegate allows answers as a failed
 * load (no ad). A test makes an ad show by calling the delegate's did* callbacks itself.
 */
public final class Chartboost
{
	private static final String TAG = "Chartboost";
	private static Chartboost shared;

	private ChartboostDelegate delegate;
	private boolean sessionStarted;

	private Chartboost()
	{
	}

	public static synchronized Chartboost sharedChartboost()
	{
		if (shared == null)
		{
			shared = new Chartboost();
		}
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate chartboostDelegate)
	{
		delegate = chartboostDelegate;
	}

	public void startSession()
	{
		sessionStarted = true;
		Log.d(TAG, "session started");
	}

	/**
	 * Ignored here; in the SDK, true makes ads show in their own activity.
	 */
	public void setImpressionsUseActivities(boolean useActivities)
	{
	}

	public void cacheInterstitial(String location)
	{
		if (delegate != null && delegate.shouldRequestInterstitial(location))
		{
			delegate.didFailToLoadInterstitial(location);
		}
	}

	public void cacheMoreApps()
	{
		if (delegate != null && delegate.shouldRequestMoreApps())
		{
			delegate.didFailToLoadMoreApps();
		}
	}

	public void showInterstitial(String location)
	{
		Log.d(TAG, "show interstitial " + location + ": no ad");
		cacheInterstitial(location);
	}

	public void showMoreApps()
	{
		Log.d(TAG, "show more apps: no ad");
		cacheMoreApps();
	}

	public void onStart(Activity activity)
	{
	}

	public void onStop(Activity activity)
	{
	}

	public void onDestroy(Activity activity)
	{
		sessionStarted = false;
	}
}
