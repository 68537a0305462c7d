package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost SDK's delegate: the callbacks ChartBoostManager and AdManagerBridge
 * implement.
 */
public interface ChartboostDelegate
{
	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayInterstitial(String location);

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	void didDismissInterstitial(String location);

	void didCloseInterstitial(String location);

	void didClickInterstitial(String location);

	void didShowInterstitial(String location);

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldRequestMoreApps();

	void didCacheMoreApps();

	boolean shouldDisplayMoreApps();

	void didDismissMoreApps();

	void didCloseMoreApps();

	void didClickMoreApps();

	void didShowMoreApps();

	boolean shouldRequestInterstitialsInFirstSession();

	void didFailToLoadMoreApps();

	void didFailToLoadUrl(String url);
}
