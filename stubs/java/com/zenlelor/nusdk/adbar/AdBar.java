package com.zenlelor.nusdk.adbar;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.core.NuError;

/**
 * Stand-in for the publisher's ad bar (banner ads of the service kit's "Ad-Bar" service): keeps
 * the state the kit sets and shows nothing; its height is 0.
 */
public class AdBar
{
	private static boolean inited, started, paused, visible;
	private static int position;
	private static RelativeLayout layout;

	public static NuError init(Activity activity, RelativeLayout rl)
	{
		inited = true;
		layout = rl;
		return null;
	}

	public static void start()
	{
		started = inited;
		paused = false;
	}

	public static void stop()
	{
		started = false;
	}

	public static void reload(RelativeLayout rl)
	{
		layout = rl;
		paused = false;
	}

	public static void pauseAdvert(boolean pause)
	{
		paused = pause;
	}

	/** Flags: X 1 left / 2 right, Y 4 top / 8 bottom. */
	public static void setPosition(int flags)
	{
		position = flags;
	}

	public static int getPosition()
	{
		return position;
	}

	public static void setAdVisible(boolean show)
	{
		visible = show;
	}

	public static boolean isAdVisible()
	{
		return visible;
	}

	public static boolean isStarted()
	{
		return started;
	}

	public static boolean isPaused()
	{
		return paused;
	}

	public static int GetAdBarHeight()
	{
		return 0;
	}
}
