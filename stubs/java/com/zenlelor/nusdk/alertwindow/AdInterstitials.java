package com.zenlelor.nusdk.alertwindow;

/** Stand-in for the publisher's interstitial ads of the service kit: shows nothing. */
public class AdInterstitials
{
	private static int resumes;

	public static void onResume()
	{
		resumes++;
	}

	public static int getResumeCount()
	{
		return resumes;
	}
}
