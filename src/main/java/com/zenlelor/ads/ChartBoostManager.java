/*
 * Wraps the shared Chartboost SDK object in a lazily created singleton that the wider ad library
 * drives through init, cache, launch and activity-lifecycle calls. init reads an app ID and
 * signature from NMALib settings and starts a Chartboost session with this object as the SDK
 * delegate. It does so only when the main activity and both values exist, and it then sets the
 * initialised flag that each cache and launch call checks first. SDK callbacks pass through the
 * delegate methods to an optional client delegate; when none is set, every "should" question
 * answers true. Show and dismiss callbacks also report to NMALib, and dismissing an interstitial
 * re-caches the same placement.
 */
package com.zenlelor.ads;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.zenlelor.util.Utils;

public class ChartBoostManager extends ManagerBase implements ChartboostDelegate
{
    /**
     * Shared tag for every log line written by this manager.
     */
    private static final String DEBUG_TAG = "ChartBoostManager";

    /**
     * Single shared instance; the private constructor stores itself here and getInstance returns
     * it.
     */
    private static ChartBoostManager instance = null;

    /**
     * Obtained once in the constructor; every SDK call in this class goes through this one object.
     */
    private Chartboost m_ChartBoost;
    // This delegate is used to keep client side functionality abstracted
    // If the client want to implement any of the callbacks for this delagate it
    // can use setChartboostDelegate(...)
    private ChartboostDelegate m_ChartBoostDelegate = null; 

    // ChartBoost credentials
    private String m_chartBoostAppID = null;
    private String m_chartBoostAppSignature = null;

    // --------------------------------------------------------
    private ChartBoostManager()
    {
        // Only the first construction sets up state, so a second constructed object would leave
        // the stored instance and its fields untouched.
        if (instance == null)
        {
            instance = this;
            m_ChartBoost = Chartboost.sharedChartboost();
            m_ChartBoostDelegate = null;
            // Starts uninitialised with caching off, so cache and launch calls do nothing until
            // init succeeds and the inherited caching check passes.
            m_bInitialised = false;
            m_bCachingEnabled = false;
        }
    }

    // --------------------------------------------------------
    public static ChartBoostManager getInstance()
    {
        // Lazy creation on first use; later calls return the same object.
        if (instance == null)
        {
            instance = new ChartBoostManager();
        }
        return instance;
    }

    // --------------------------------------------------------
    public void init()
    {
        // Once init has succeeded, further calls are no-ops; a failed attempt leaves the flag
        // false, so init can be called again later.
        if (!m_bInitialised)
        {
            // The SDK is created against the main activity, so without it nothing is read or
            // started.
            if (NMALib.getMainActivity() != null)
            {
                // Read the ChartBoost App ID and App Signature
                m_chartBoostAppID = NMALib.getSetting("appID");
                m_chartBoostAppSignature = NMALib.getSetting("appSignature");
                // Both settings must be present; if either is null, an error is logged and the
                // manager stays uninitialised.
                if ((m_chartBoostAppID != null) && (m_chartBoostAppSignature != null))
                {
                    NMALib.Log.credentials(DEBUG_TAG, "CharBoost App ID: " + m_chartBoostAppID);
                    NMALib.Log.credentials(DEBUG_TAG, "CharBoost App Signature: " + m_chartBoostAppSignature);
                    // Passing this as the delegate routes the SDK callbacks to the delegate
                    // methods below, which forward them to the client delegate if one is set.
                    m_ChartBoost.onCreate(NMALib.getMainActivity(),
                            m_chartBoostAppID,
                            m_chartBoostAppSignature,
                            this);
                    // The session is started only after onCreate has registered the activity,
                    // credentials and delegate.
                    m_ChartBoost.startSession();
                    m_ChartBoost.setImpressionsUseActivities(true);
                    // The flag is set only after all SDK setup calls have run, so the cache and
                    // launch methods never reach a half-configured SDK.
                    m_bInitialised = true;
                    NMALib.Log.d(DEBUG_TAG, "CharboostManager initialised");
                }
                else
                {
                    NMALib.Log.e(DEBUG_TAG, "No Credentials");
                }
            }
            else
            {
                NMALib.Log.e(DEBUG_TAG, "AdManager's main activity is null");
            }
        }
    }

    // --------------------------------------------------------
    public void cacheInterstitial(String placementName)
    {
        // Two gates apply: if the caching check fails, the call returns silently, while an
        // uninitialised manager logs warnings instead.
        if (isCachingEnabled())
        {
            if (m_bInitialised)
            {
                NMALib.Log.d(DEBUG_TAG, "Caching ChartBoost Interstitial."
                        + "Placement: " + placementName);
                // The placement name is passed straight to the SDK; the outcome arrives later
                // through didCacheInterstitial or didFailToLoadInterstitial.
                m_ChartBoost.cacheInterstitial(placementName);
            }
            else
            {
                NMALib.Log.w(DEBUG_TAG, "Not caching interstitial:" + placementName);
                NMALib.Log.w(DEBUG_TAG, "Not initialised");
            }
        }
    }

    // --------------------------------------------------------
    public void cacheMoreGames(String placementName)
    {
        if (isCachingEnabled())
        {
            if (m_bInitialised)
            {
                NMALib.Log.d(DEBUG_TAG, "Caching ChartBoost More Apps");
                // The placement name is ignored here, so More Apps has one cache whatever
                // placement the caller asks for.
                m_ChartBoost.cacheMoreApps();
            }
            else
            {
                NMALib.Log.w(DEBUG_TAG, "Not caching More Apps");
                NMALib.Log.w(DEBUG_TAG, "Not initialised");
            }
        }
    }

    // --------------------------------------------------------
    public void launchInterstitial(Activity activity, String placement)
    {
        if (m_bInitialised)
        {
            // Unlike the cache methods, launching skips the caching check but needs both
            // initialisation and a network connection for the given activity; otherwise it only
            // logs.
            if (Utils.isNetworkAvailable(activity))
            {
                NMALib.Log.d(DEBUG_TAG, "Launching ChartBoost Interstitial."
                        + "Placement: " + placement);
                // Nothing is returned; display is reported later through didShowInterstitial,
                // which notifies NMALib.
                m_ChartBoost.showInterstitial(placement);
            }
            else
            {
                NMALib.Log.w(DEBUG_TAG, "Not launching interstitial:" + placement);
                NMALib.Log.w(DEBUG_TAG, "No internet");
            }
        }
        else
        {
            NMALib.Log.w(DEBUG_TAG, "Not launching interstitial:" + placement);
            NMALib.Log.w(DEBUG_TAG, "Not initialised");
        }
    }

    // --------------------------------------------------------
    public void launchMoreGames(Activity activity, String placement)
    {
        if (m_bInitialised)
        {
            if (Utils.isNetworkAvailable(activity))
            {
                NMALib.Log.d(DEBUG_TAG, "Launching ChartBoost More Games Widget."
                        + "Placement does not matter for this add provider");
                // The placement argument appears only in the log messages; the SDK call takes
                // none.
                m_ChartBoost.showMoreApps();
            }
            else
            {
                NMALib.Log.w(DEBUG_TAG, "Not launching more games:" + placement);
                NMALib.Log.w(DEBUG_TAG, "No internet");
            }
        }
        else
        {
            NMALib.Log.w(DEBUG_TAG, "Not launching more games" + placement);
            NMALib.Log.w(DEBUG_TAG, "Not initialised");
        }
    }

    // --------------------------------------------------------
    public void onStart()
    {
        NMALib.Log.d(DEBUG_TAG, "OnStart()");
        // Lifecycle forwarding has no initialised check, so it reaches the SDK even when init
        // never completed.
        m_ChartBoost.onStart(NMALib.getMainActivity());
    }

    // --------------------------------------------------------
    public void onStop()
    {
        NMALib.Log.d(DEBUG_TAG, "onStop()");
        m_ChartBoost.onStop(NMALib.getMainActivity());
    }

    // --------------------------------------------------------
    public void onDestroy()
    {
        NMALib.Log.d(DEBUG_TAG, "onDestroy()");
        m_ChartBoost.onDestroy(NMALib.getMainActivity());
    }

    // --------------------------------------------------------
    public void onPause()
    {
        // Pause and resume are only logged, not forwarded to the SDK.
        NMALib.Log.d(DEBUG_TAG, "onPause");
    }

    // --------------------------------------------------------
    public void onResume()
    {
        NMALib.Log.d(DEBUG_TAG, "onResume");
    }

    // --------------------------------------------------------
    public void onBannerVisibilityChange(boolean bIsVisible)
    {
        // Banners are not handled by this provider; the banner hooks only log.
        NMALib.Log.d(DEBUG_TAG, "onBannerVisibilityChange " + bIsVisible);
    }

    // --------------------------------------------------------
    public void adBannerViewToAdLayout()
    {
        NMALib.Log.d(DEBUG_TAG, "adBannerViewToAdLayout");
    }


    // ----------------------------------------------------------------------------------
    // Delegate methods
    // ----------------------------------------------------------------------------------
    @Override
    public boolean shouldRequestInterstitial(String placementName)
    {
        // Defaults to true so requests go ahead when no client delegate is set; a client delegate
        // can veto by returning false.
        boolean result = true;
        if (m_ChartBoostDelegate != null)
        {
            result = m_ChartBoostDelegate.shouldRequestInterstitial(placementName);
        }
        NMALib.Log.d(DEBUG_TAG, "shouldRequestInterstitial: " + result);
        return result;
    }

    // --------------------------------------------------------
    @Override
    public boolean shouldDisplayInterstitial(String placementName)
    {
        // Same pattern: display is allowed unless the client delegate returns false.
        boolean result = true;
        if (m_ChartBoostDelegate != null)
        {
            result = m_ChartBoostDelegate.shouldDisplayInterstitial(placementName);
        }
        NMALib.Log.d(DEBUG_TAG, "shouldDisplayInterstitial: " + result);
        return result;
    }

    // --------------------------------------------------------
    @Override
    public void didCacheInterstitial(String placementName)
    {
        NMALib.Log.d(DEBUG_TAG, "didCacheInterstitial: " + placementName);
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didCacheInterstitial(placementName);
        }
    }

    // --------------------------------------------------------
    @Override
    public void didFailToLoadInterstitial(String placementName)
    {
        NMALib.Log.d(DEBUG_TAG, "didFailToLoad " + placementName);
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didFailToLoadInterstitial(placementName);
        }
    }

    // --------------------------------------------------------
    @Override
    public void didDismissInterstitial(String placementName)
    {
        // NMALib is told about the dismissal before the client delegate hears of it.
        NMALib.onAdDismiss(placementName);
        NMALib.Log.d(DEBUG_TAG, "didDismissInterstitial " + placementName);
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didDismissInterstitial(placementName);
        }
        // Re-caches the placement just dismissed, for example dismissing "menu" calls
        // cacheInterstitial("menu"); this still passes the caching and init checks, so it may do
        // nothing.
        cacheInterstitial(placementName);
    }

    // --------------------------------------------------------
    @Override
    public void didCloseInterstitial(String placementName)
    {
        // Closing is not reported to NMALib; only dismiss and show events are.
        NMALib.Log.d(DEBUG_TAG, "didCloseInterstitial " + placementName);
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didCloseInterstitial(placementName);
        }
    }

    // --------------------------------------------------------
    @Override
    public void didClickInterstitial(String placementName)
    {
        NMALib.Log.d(DEBUG_TAG, "didClickInterstitial " + placementName);
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didClickInterstitial(placementName);
        }
    }

    // --------------------------------------------------------
    @Override
    public void didShowInterstitial(String placementName)
    {
        // NMALib is notified of the display before the client delegate.
        NMALib.onAdDisplay(placementName);
        NMALib.Log.d(DEBUG_TAG, "didShowInterstitial " + placementName);
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didShowInterstitial(placementName);
        }
    }

    // --------------------------------------------------------
    @Override
    public boolean shouldDisplayLoadingViewForMoreApps()
    {
        // Default: show the loading view
        boolean result = true;
        // With no client delegate, the loading view is shown.
        if (m_ChartBoostDelegate != null)
        {
            result = m_ChartBoostDelegate.shouldDisplayLoadingViewForMoreApps();
        }
        NMALib.Log.d(DEBUG_TAG, "shouldDisplayLoadingViewForMoreApps: " + result);
        return result;
    }

    // --------------------------------------------------------
    @Override
    public boolean shouldRequestMoreApps()
    {
        boolean result = true;
        if (m_ChartBoostDelegate != null)
        {
            result = m_ChartBoostDelegate.shouldRequestMoreApps();
        }
        NMALib.Log.d(DEBUG_TAG, "shouldRequestMoreApps: " + result);
        return result;
    }

    // --------------------------------------------------------
    @Override
    public void didCacheMoreApps()
    {
        NMALib.Log.d(DEBUG_TAG, "didCacheMoreApps");
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didCacheMoreApps();
        }
    }

    // --------------------------------------------------------
    @Override
    public boolean shouldDisplayMoreApps()
    {
        boolean result = true;
        if (m_ChartBoostDelegate != null)
        {
            result = m_ChartBoostDelegate.shouldDisplayMoreApps();
        }
        NMALib.Log.d(DEBUG_TAG, "shouldDisplayMoreApps: " + result);
        return result;
    }

    // --------------------------------------------------------
    @Override
    public void didDismissMoreApps()
    {
        // More Apps has no placement, so NMALib receives null as the ad name.
        NMALib.onAdDismiss(null);
        NMALib.Log.d(DEBUG_TAG, "didDismissMoreApps");
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didDismissMoreApps();
        }
    }

    // --------------------------------------------------------
    @Override
    public void didCloseMoreApps()
    {
        NMALib.Log.d(DEBUG_TAG, "didCloseMoreApps");
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didCloseMoreApps();
        }
    }

    // --------------------------------------------------------

    @Override
    public void didClickMoreApps()
    {
        NMALib.Log.d(DEBUG_TAG, "didClickMoreApps");
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didClickMoreApps();
        }
    }

    // --------------------------------------------------------
    @Override
    public void didShowMoreApps()
    {
        NMALib.Log.d(DEBUG_TAG, "didShowMoreApps");
        // Like the interstitial case, the display is reported to NMALib, again with a null name.
        NMALib.onAdDisplay(null);
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didShowMoreApps();
        }
    }

    // --------------------------------------------------------
    @Override
    public boolean shouldRequestInterstitialsInFirstSession()
    {
        // Defaults to true, so interstitials are requested even in the first session unless the
        // client delegate declines.
        boolean result = true;
        if (m_ChartBoostDelegate != null)
        {
            result = m_ChartBoostDelegate.shouldRequestInterstitialsInFirstSession();
        }
        NMALib.Log.d(DEBUG_TAG, "shouldRequestInterstitialsInFirstSession: " + result);
        return result;
    }

    // --------------------------------------------------------
    @Override
    public void didFailToLoadMoreApps()
    {
        NMALib.Log.d(DEBUG_TAG, "didFailToLoadMoreApps");
        if (m_ChartBoostDelegate != null)
        {
            m_ChartBoostDelegate.didFailToLoadMoreApps();
        }
    }

    // --------------------------------------------------------
    @Override
    public void didFailToLoadUrl(String placementName)
    {
        // A URL load failure goes to NMALib as a general ad failure and, unlike the other
        // callbacks, is not forwarded to the client delegate.
        NMALib.onAdFailure();
        NMALib.Log.d(DEBUG_TAG, "didFailToLoadUrl " + placementName);
    }

    // --------------------------------------------------------
    public void setChartboostDelegate(ChartboostDelegate newDelegate)
    {
        // Each callback reads this field at call time, so the delegate can be set before or after
        // init; passing null restores the default answers.
        m_ChartBoostDelegate = newDelegate;
    }
}
