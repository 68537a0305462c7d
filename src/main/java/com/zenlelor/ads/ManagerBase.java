package com.zenlelor.ads;

import android.app.Activity;

/**
 * Common shape of the ad providers' managers that NMALib drives: set-up, launches, caching, the
 * activity lifecycle and the banner. Each manager sets both flags itself; caching stays off
 * until it turns it on.
 */
public abstract class ManagerBase
{
    /**
     * Only the subclass sets this, once its set-up succeeds; the launches check it.
     */
    protected boolean m_bInitialised = false;
    /**
     * Stays false until a manager turns it on; PlayhavenManager never does.
     */
    protected boolean m_bCachingEnabled = false;

    public boolean isInitialised()
    {
        return m_bInitialised;
    }

    public boolean isCachingEnabled()
    {
        return m_bCachingEnabled;
    }

    public abstract void init();

    public abstract void launchInterstitial(Activity activity, String placement);

    public abstract void launchMoreGames(Activity activity, String placement);

    public abstract void cacheInterstitial(String placementName);

    public abstract void cacheMoreGames(String placementName);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();

    public abstract void onBannerVisibilityChange(boolean bIsVisible);

    public abstract void adBannerViewToAdLayout();
}
