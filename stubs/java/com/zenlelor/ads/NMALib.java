package com.zenlelor.ads;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the publisher's ad mediation library. It keeps the game's activity and ad layout,
 * creates the project's provider managers (PlayHaven, Chartboost, Flurry) and initialises each
 * with that provider's settings, hands them the activity lifecycle, and sends each launch to the
 * first provider that is initialised. The publisher's configuration service is not reached from
 * here: a provider's settings come only from system properties "standin.nmalib.<provider>.<key>"
 * (provider playhaven, chartboost or flurry), so by default no provider is set up and a launch
 * answers "no ad" through the Chartboost manager's failure callbacks, which the client listens to.
 */
public final class NMALib
{
	public enum DevelopementLevel
	{
		RELEASE,
		DEBUG,
		CREDENTIALS
	}

	public enum Store
	{
		NONE,
		GOOGLE_PLAY,
		AMAZON,
		SAMSUNG,
		BARNES_NOBLE
	}

	/** Shortest time between two ads shown, unless the checks are disabled. */
	private static final long MIN_TIME_BETWEEN_ADS_MS = 60 * 1000;
	private static final String MORE_GAMES_PLACEMENT = "more_games";

	private static DevelopementLevel level = DevelopementLevel.RELEASE;
	private static String appId;
	private static Store store = Store.NONE;
	private static Activity mainActivity;
	private static ViewGroup adLayout;
	private static boolean minTimeChecksDisabled;
	private static long lastAdShown;
	private static String currentProvider;
	private static final Map<String, ManagerBase> managers = new HashMap<String, ManagerBase>();
	private static final String[] ORDER = {"playhaven", "chartboost", "flurry"};

	private NMALib()
	{
	}

	public static void setDevelopement(DevelopementLevel developementLevel)
	{
		level = developementLevel;
	}

	public static boolean isDebugEnabled()
	{
		return level != DevelopementLevel.RELEASE;
	}

	public static synchronized void init(String applicationId, Store appStore, Activity activity, ViewGroup layout)
	{
		appId = applicationId;
		store = appStore;
		mainActivity = activity;
		adLayout = layout;
		managers.put("playhaven", PlayhavenManager.getInstance());
		managers.put("chartboost", ChartBoostManager.getInstance());
		managers.put("flurry", FlurryAdManager.getInstance());
		for (String provider : ORDER)
		{
			currentProvider = provider;
			managers.get(provider).init();
		}
		currentProvider = null;
		Log.d("NMALib", "init " + appId + " for store " + store);
	}

	/** A setting of the provider being initialised, or null. */
	public static String getSetting(String key)
	{
		return currentProvider == null ? null : System.getProperty("standin.nmalib." + currentProvider + "." + key);
	}

	public static void setMinTimeChecksDisabled(boolean disabled)
	{
		minTimeChecksDisabled = disabled;
	}

	public static Activity getMainActivity()
	{
		return mainActivity;
	}

	public static ViewGroup getAdLayout()
	{
		return adLayout;
	}

	public static void onStart()
	{
		for (String provider : ORDER)
		{
			if (managers.containsKey(provider))
				managers.get(provider).onStart();
		}
	}

	public static void onPause()
	{
		for (String provider : ORDER)
		{
			if (managers.containsKey(provider))
				managers.get(provider).onPause();
		}
	}

	public static void onResume()
	{
		for (String provider : ORDER)
		{
			if (managers.containsKey(provider))
				managers.get(provider).onResume();
		}
	}

	public static void onDestroy()
	{
		for (String provider : ORDER)
		{
			if (managers.containsKey(provider))
				managers.get(provider).onDestroy();
		}
	}

	public static void launchInterstitial(String placement)
	{
		ManagerBase provider = provider();
		if (provider == null)
		{
			Log.w("NMALib", "no ad for " + placement);
			ChartBoostManager.getInstance().didFailToLoadInterstitial(placement);
			return;
		}
		provider.launchInterstitial(mainActivity, placement);
	}

	public static void launchMoreGames()
	{
		ManagerBase provider = provider();
		if (provider == null)
		{
			Log.w("NMALib", "no more games");
			ChartBoostManager.getInstance().didFailToLoadMoreApps();
			return;
		}
		provider.launchMoreGames(mainActivity, MORE_GAMES_PLACEMENT);
	}

	/** The first initialised provider, or null (none, or an ad shown too recently). */
	private static ManagerBase provider()
	{
		if (!minTimeChecksDisabled && lastAdShown != 0
				&& SystemClock.elapsedRealtime() - lastAdShown < MIN_TIME_BETWEEN_ADS_MS)
		{
			return null;
		}
		for (String provider : ORDER)
		{
			ManagerBase m = managers.get(provider);
			if (m != null && m.isInitialised())
			{
				return m;
			}
		}
		return null;
	}

	public static void onAdDisplay(String placement)
	{
		lastAdShown = SystemClock.elapsedRealtime();
		Log.d("NMALib", "ad shown " + placement);
	}

	public static void onAdDismiss(String placement)
	{
		Log.d("NMALib", "ad dismissed " + placement);
	}

	public static void onAdFailure()
	{
		Log.d("NMALib", "ad failed");
	}

	public static final class Log
	{
		private Log()
		{
		}

		public static void d(String tag, String message)
		{
			android.util.Log.d(tag, message);
		}

		public static void w(String tag, String message)
		{
			android.util.Log.w(tag, message);
		}

		public static void e(String tag, String message)
		{
			android.util.Log.e(tag, message);
		}

		/** Credentials are written to the log only at the CREDENTIALS level. */
		public static void credentials(String tag, String message)
		{
			if (level == DevelopementLevel.CREDENTIALS)
			{
				android.util.Log.d(tag, message);
			}
		}
	}
}
