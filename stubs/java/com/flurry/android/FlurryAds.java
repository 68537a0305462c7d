package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Stand-in for the Flurry ads SDK. Ads come from the maker's servers, which are not reached from
 * here: no space ever holds an ad, so a fetch answers spaceDidFailToReceiveAd on the main thread.
 */
public final class FlurryAds
{
	private static FlurryAdListener listener;
	private static boolean testAds;

	private FlurryAds()
	{
	}

	public static void setAdListener(FlurryAdListener adListener)
	{
		listener = adListener;
	}

	/**
	 * Stored only; no ad is served even with test ads on, unlike Flurry.
	 */
	public static void enableTestAds(boolean enabled)
	{
		testAds = enabled;
	}

	public static boolean isAdReady(String adSpace)
	{
		return false;
	}

	public static void fetchAd(Context context, final String adSpace, ViewGroup layout, FlurryAdSize size)
	{
		Log.i(FlurryAgent.TAG, "fetch " + adSpace + " " + size + ": no ad");
		final FlurryAdListener l = listener;
		if (l != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					l.spaceDidFailToReceiveAd(adSpace);
				}
			});
		}
	}

	public static void displayAd(Context context, String adSpace, ViewGroup layout)
	{
		Log.i(FlurryAgent.TAG, "display " + adSpace + ": nothing to show");
		if (listener != null)
		{
			listener.onRenderFailed(adSpace);
		}
	}
}
