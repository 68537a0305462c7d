/*
 * init reads the token and secret from NMALib's settings and marks the manager initialised only
 * when both exist and a main activity is set; until then launches are only logged. Both caching
 * calls only log that caching is unsupported, so the caching flag stays false, and the lifecycle
 * and banner hooks only log their names.
 */
package com.zenlelor.ads;

import android.app.Activity;

import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

/**
 * Singleton wrapper around PlayHaven content requests. The client sets the failure, content and
 * reward listeners; each launch sends a content request for the placement with those listeners,
 * so PlayHaven's answers go straight to the client.
 */
public class PlayhavenManager extends ManagerBase
{
    private static final String DEBUG_TAG = "PlayhavenManager";

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static PlayhavenManager instance = null;

    /**
     * The three listeners stay null until their setters run; each launch copies whichever
     * listeners are set at that moment, so a later change affects only later launches.
     */
    private PHPublisherContentRequest.FailureDelegate m_FailureDelegate = null;
    private PHPublisherContentRequest.ContentDelegate m_ContentDelegate = null;
    private PHPublisherContentRequest.RewardDelegate m_RewardDelegate = null;

    // PlayHaven credentials
    private String m_Token = null;
    /**
     * Read by init and not changed after that.
     */
    private String m_Secret = null;

    // --------------------------------------------------------
    private PlayhavenManager()
    {
        m_bInitialised = false;
        m_bCachingEnabled = false;
    }

    // --------------------------------------------------------
    public static PlayhavenManager getInstance()
    {
        if (instance == null)
        {
            instance = new PlayhavenManager();
        }
        return instance;
    }

    // --------------------------------------------------------
    public void init()
    {
        // Once init succeeds, later calls do nothing; if it fails, the flag stays false and init
        // can run again.
        if (!m_bInitialised)
        {
            if (NMALib.getMainActivity() != null)
            {
                m_Token = NMALib.getSetting("token");
                m_Secret = NMALib.getSetting("secret");
                // Both settings must be present; with only one of them the manager stays
                // uninitialised.
                if ((m_Token != null) && (m_Secret != null))
                {
                    NMALib.Log.credentials(DEBUG_TAG, "PlayHaven token: " + m_Token);
                    NMALib.Log.credentials(DEBUG_TAG, "PlayHaven secret: " + m_Secret);
                    m_bInitialised = true;
                    NMALib.Log.d(DEBUG_TAG, "PlayhavenManager initialised");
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
    public void setOnFailureListener(PHPublisherContentRequest.FailureDelegate delegate)
    {
        m_FailureDelegate = delegate;
    }

    public void setOnContentListener(PHPublisherContentRequest.ContentDelegate delegate)
    {
        m_ContentDelegate = delegate;
    }

    public void setOnRewardListener(PHPublisherContentRequest.RewardDelegate delegate)
    {
        m_RewardDelegate = delegate;
    }

    // --------------------------------------------------------
    public void launchInterstitial(Activity activity, String placement)
    {
        if (m_bInitialised)
        {
            NMALib.Log.d(DEBUG_TAG, "Launching PlayHaven content. Placement: " + placement);
            // Each launch builds a new request for the given activity and placement.
            PHPublisherContentRequest request = new PHPublisherContentRequest(activity, placement);
            request.setOnFailureListener(m_FailureDelegate);
            request.setOnContentListener(m_ContentDelegate);
            request.setOnRewardListener(m_RewardDelegate);
            request.send();
        }
        else
        {
            NMALib.Log.w(DEBUG_TAG, "Not launching content:" + placement);
            NMALib.Log.w(DEBUG_TAG, "Not initialised");
        }
    }

    // --------------------------------------------------------
    public void launchMoreGames(Activity activity, String placement)
    {
        // More Games is one more content placement for PlayHaven.
        launchInterstitial(activity, placement);
    }

    public void cacheInterstitial(String placementName)
    {
        NMALib.Log.e(DEBUG_TAG, "Caching not supported");
    }

    public void cacheMoreGames(String placementName)
    {
        NMALib.Log.e(DEBUG_TAG, "Caching not supported");
    }

    public void onStart()
    {
        NMALib.Log.d(DEBUG_TAG, "onStart");
    }

    public void onStop()
    {
        NMALib.Log.d(DEBUG_TAG, "onStop");
    }

    public void onPause()
    {
        NMALib.Log.d(DEBUG_TAG, "onPause");
    }

    public void onResume()
    {
        NMALib.Log.d(DEBUG_TAG, "onResume");
    }

    public void onDestroy()
    {
        NMALib.Log.d(DEBUG_TAG, "onDestroy");
    }

    public void onBannerVisibilityChange(boolean bIsVisible)
    {
        NMALib.Log.d(DEBUG_TAG, "onBannerVisibilityChange " + bIsVisible);
    }

    public void adBannerViewToAdLayout()
    {
        NMALib.Log.d(DEBUG_TAG, "adBannerViewToAdLayout");
    }
}
