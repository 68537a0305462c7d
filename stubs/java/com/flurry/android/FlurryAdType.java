package com.flurry.android;

/** Stand-in for Flurry's ad types (Flurry ads SDK). */
public enum FlurryAdType
{
	WEB_BANNER,
	WEB_TAKEOVER,
	VIDEO_TAKEOVER
}
