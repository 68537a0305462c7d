package com.zenlelor.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.zenlelor.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager class for flurry ads. The ad manager itself implements the listener
 * interface FlurryAdListener to receive the Flurry ad callbacks.
 */

public class FlurryAdManager extends ManagerBase implements FlurryAdListener
{
    private static final String DEBUG_TAG = "FlurryAdManager";
    private static FlurryAdManager instance = null;
    private String m_FlurryAppID = null;

    /**
     * The ad type is stored with each pending launch, but only AD_INTERSTITIAL is ever created.
     */
    private enum AdType
    {
        AD_INTERSTITIAL, AD_BANNER;
    };

    // We will not know when the 'space' will respond with ad retrieved or failed. When
    // ad retrieved we will get spaceDidReceiveAd(String). We will save needed objects
    // for this launch in the map. The string will be the space. When the space will
    // return we will be able to launch the ad.
    private Map< String, AdLayoutDetails> m_adDetailsForSpaces = null;

    // --------------------------------------------------------
    private FlurryAdManager()
    {
        // Only getInstance reaches this constructor, so the map always exists once an instance is
        // returned.
        if (instance == null)
        {
            m_bInitialised = false;
            m_bCachingEnabled = false;
            instance = this;
            m_adDetailsForSpaces = new HashMap< String,  AdLayoutDetails>();
        }
    }

    // --------------------------------------------------------
    public static FlurryAdManager getInstance()
    {
        if (instance == null)
        {
            instance = new FlurryAdManager();
        }
        return instance;
    }

    // --------------------------------------------------------
    public void init()
    {
        if (m_bInitialised == false)
        {
            if (NMALib.getMainActivity() != null)
            {
                // Read the Flurry App ID
                m_FlurryAppID = NMALib.getSetting("appID");
                if (m_FlurryAppID != null)
                {
                    NMALib.Log.credentials(DEBUG_TAG, "Flurry App ID: " + m_FlurryAppID);
                    // Start the session
                    FlurryAgent.onStartSession(NMALib.getMainActivity(), m_FlurryAppID);
                    FlurryAds.setAdListener(this);
                    NMALib.Log.d(DEBUG_TAG, "FlurryAdManager initialised");
                    // Certain methods will allow only in debug environment
                    if (NMALib.isDebugEnabled())
                    {
                        FlurryAgent.setLogEnabled(true);
                        FlurryAgent.setLogLevel(Log.VERBOSE);
                        FlurryAds.enableTestAds(true);
                    }
                    m_bInitialised = true;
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
    // NOTE: No caching. Just fetch and launch in line

    @Override
    public synchronized void launchInterstitial(Activity activity, String space)
    {
       // The whole method is synchronized together with the receive and fail callbacks, so the
       // pending-space map is never modified concurrently.
       if (Utils.isNetworkAvailable(activity))
       {
            NMALib.Log.d(DEBUG_TAG, "Flurry Launching Interstitial.Placement: " + space);
            // When no ad is ready, the launch is recorded and a fetch is started.
            // spaceDidReceiveAd later shows the ad using the stored activity and layout.
            if (FlurryAds.isAdReady(space) == false)
            {
                // There is no such ad let's try fetching it
                AdLayoutDetails layoutDetails = m_adDetailsForSpaces.get(space);
                // Check if this adspace has been registered before
                if (layoutDetails == null)
                {
                    layoutDetails = new AdLayoutDetails(activity, 
                            NMALib.getAdLayout(), 
                            AdType.AD_INTERSTITIAL);
                    m_adDetailsForSpaces.put(space, layoutDetails);
                    FlurryAds.fetchAd(activity, 
                                      space,  
                                     NMALib.getAdLayout(), 
                                      FlurryAdSize.FULLSCREEN);
                }
            }
            else
            {
                // Cool, there is add ready so lets display it
                FlurryAds.displayAd(activity, space, NMALib.getAdLayout());
                // Display is reported right away only on this path. A fetched ad is reported when
                // it arrives.
                NMALib.onAdDisplay(space);
            }
        }
        else
        {
            NMALib.Log.w(DEBUG_TAG, "No internet");
        }
    }
    
    // --------------------------------------------------------
    
    @Override
    public void launchMoreGames(Activity activity, String space)
    {
        // Flurry has no separate More Games format, so the space is launched as an interstitial.
        launchInterstitial(activity, space);
    }

    // -------------------------------------------------------- 
    /* Passes the Ad Space and ad type; every ad is allowed to be shown.
     * @see com.flurry.android.FlurryAdListener#shouldDisplayAd(java.lang.String,
     * com.flurry.android.FlurryAdType)
     */
    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType type)
    {
        NMALib.Log.d(DEBUG_TAG, "shouldDisplayAd true");
        return true;
    }
    // --------------------------------------------------------

    @Override
    public void onAdClosed(String adSpace)
    {
        NMALib.onAdDismiss(adSpace);
        NMALib.Log.d(DEBUG_TAG, "Ad closed." + adSpace);
    }

    // --------------------------------------------------------
    @Override
    public void onAdClicked(String adSpace)
    {
        NMALib.Log.w(DEBUG_TAG, "Ad Clicked. " + adSpace);
    }

    // --------------------------------------------------------
    @Override
    public void onVideoCompleted(String adSpace)
    {
       // Videos are not used
    }

    // --------------------------------------------------------
 
    @Override
    public void onAdOpened(String adSpace)
    {
    }

    // --------------------------------------------------------
    @Override
    public void onApplicationExit(String adSpace)
    {
        NMALib.Log.d(DEBUG_TAG, "onApplicationExit " + adSpace);
    }

    // --------------------------------------------------------

    @Override
    public void onRenderFailed(String adSpace)
    {
        //Ad failed to render. 
        NMALib.Log.d(DEBUG_TAG, "onRenderFailed " + adSpace);
    }

    // --------------------------------------------------------
    /* This method is invoked when an ad has been received for the space. A pending
     * launch for the space is displayed.
     * @see com.flurry.android.FlurryAdListener#spaceDidReceiveAd(java.lang.String)
     */
    @Override
    public synchronized void spaceDidReceiveAd(String adSpace)
    {
      
        NMALib.Log.d(DEBUG_TAG, "didrecieveAd. Ad Space:" + adSpace);
        // An ad that arrives with no pending launch is not displayed. The entry is removed in
        // either case, so the next launch starts a fresh fetch.
        AdLayoutDetails layoutDetails = m_adDetailsForSpaces.get(adSpace);
        if (layoutDetails != null)
        {
            // Launch the ad
            FlurryAds.displayAd(layoutDetails.m_NeededContext, 
                                adSpace,
                                layoutDetails.m_Layout);
            NMALib.onAdDisplay(adSpace);
        }
        m_adDetailsForSpaces.remove(adSpace);
     
    }

    // --------------------------------------------------------
    /* This method is invoked when an Ad is not returned after an Ad is requested.
     * @see com.flurry.android.FlurryAdListener#spaceDidFailToReceiveAd(java.lang.String) 
     */
    @Override
    public synchronized void spaceDidFailToReceiveAd(String adSpace)
    {
        NMALib.Log.w(DEBUG_TAG, "Failed to reciece add for " + adSpace);
        // The pending entry is dropped when the fetch fails, so a later launch for the same space
        // can try again.
        m_adDetailsForSpaces.remove(adSpace);
    }

    // --------------------------------------------------------
    
    
    /**
     * Auxiliary class to store details for view layout
     */
    private class AdLayoutDetails
    {
        /**
         * The entry keeps the requesting activity until the fetch either succeeds or fails.
         */
        public Context m_NeededContext;
        public ViewGroup m_Layout;
        public AdType m_AdType;

        // --------------------------------------------------------
        public AdLayoutDetails(Context context, ViewGroup layout, AdType type)
        {
            m_NeededContext = context;
            m_Layout = layout;
            m_AdType = type;
        }
    }

    @Override
    public void onStart()
    {
        NMALib.Log.d(DEBUG_TAG, "onStart");
    }

    @Override
    public void onStop()
    {
        NMALib.Log.d(DEBUG_TAG, "onStop");
    }

    @Override
    public void onPause()
    {
        NMALib.Log.d(DEBUG_TAG, "onPause");
    }

    @Override
    public void onResume()
    {
        NMALib.Log.d(DEBUG_TAG, "onResume");
    }

    @Override
    public void onDestroy()
    {
        NMALib.Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onBannerVisibilityChange(boolean bIsVisible)
    {
        NMALib.Log.d(DEBUG_TAG, "onBannerVisibilityChange " + bIsVisible);
    }

    @Override
    public void adBannerViewToAdLayout()
    {
        NMALib.Log.d(DEBUG_TAG, "adBannerViewToAdLayout");
    }

    @Override
    public void cacheInterstitial(String placementName)
    {
        NMALib.Log.e(DEBUG_TAG, "Caching not supported yet");
    }

    @Override
    public void cacheMoreGames(String placementName)
    {
        NMALib.Log.e(DEBUG_TAG, "Caching not supported yet");
    }
}
