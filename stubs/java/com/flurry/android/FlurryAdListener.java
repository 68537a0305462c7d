package com.flurry.android;

/** Stand-in for the Flurry ads SDK's listener: the callbacks FlurryAdManager implements. */
public interface FlurryAdListener
{
	boolean shouldDisplayAd(String adSpace, FlurryAdType type);

	void onAdClosed(String adSpace);

	void onAdClicked(String adSpace);

	void onVideoCompleted(String adSpace);

	void onAdOpened(String adSpace);

	void onApplicationExit(String adSpace);

	void onRenderFailed(String adSpace);

	void spaceDidReceiveAd(String adSpace);

	void spaceDidFailToReceiveAd(String adSpace);
}
