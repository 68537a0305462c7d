package com.flurry.android;

/** Stand-in for Flurry's ad sizes (Flurry ads SDK). */
public enum FlurryAdSize
{
	BANNER_TOP,
	BANNER_BOTTOM,
	FULLSCREEN
}
