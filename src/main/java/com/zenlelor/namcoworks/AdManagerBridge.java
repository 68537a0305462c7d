/*
 * Connects native game code to the ad SDKs. onCreate stores the activity, records whether a
 * network is active, loads key/value settings from the settings_ad XML resource, and initialises
 * NMALib for the store chosen by BuildConfig.m_MarketType. JLaunchInterstitial installs the
 * PlayHaven listeners and starts an interstitial or a more-games screen. The PlayHaven and
 * Chartboost callbacks then update shared static state (loading flag, displayed flag, last dismiss
 * and fail times) and report back through the native methods. didResumeFromPlayHaven reads that
 * state so the game can tell whether a resume came from an ad.
 */
package com.zenlelor.namcoworks;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.widget.RelativeLayout;

import com.chartboost.sdk.ChartboostDelegate;
import com.zenlelor.ads.ChartBoostManager;
import com.zenlelor.ads.NMALib;
import com.zenlelor.ads.PlayhavenManager;
import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHReward;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdManagerBridge 
{	
	/**
	 * Set by onCreate. loadSettings and GetDeviceId reach resources and the content resolver
	 * through it, so both need onCreate to have run first.
	 */
	static main m_MainObject;
	private static final String SETTINGS_FILE_NAME = "settings_ad";
	private static final String SETTINGS_FILE_TYPE = "xml";
	private static final String SETTINGS_ENTRY_TAG = "entry";
	private static final String SETTINGS_KEY_ATT = "key";
	private static final String SETTINGS_VALUE_ATT = "value";
	private static final String DEBUG_TAG = "AdManagerBridge";
	
	/**
	 * Sampled once in onCreate and not refreshed afterwards. JLaunchInterstitial checks it only on
	 * the more-games path.
	 */
	public static boolean bIsNetworkAvailable = true;

	/**
	 * Millisecond timestamps. Because they start at 0, the time windows in didResumeFromPlayHaven
	 * stay closed until a dismissal or failure is recorded.
	 */
	private static long m_nlastDismissTime = 0;
	private static long m_nlastFailTime = 0;
	/**
	 * True from willGetContent until a failure or dismiss callback clears it.
	 */
	private static boolean m_bLoadingAd = false;
	/**
	 * True between a show callback and the matching dismissal. onResume uses it to detect content
	 * that was shown but never reported dismissed.
	 */
	private static boolean m_bDidDisplayContent = false;
	/**
	 * Implemented in native code. These calls report ad outcomes back to the game.
	 */
	public static native void nativeInterstitialDismissed();
	public static native void nativeInterstitialFailed(String error);
	public static native void nativeGotReward(int quantity, String placement);
	
	private static String APP_ID = "";
	/**
	 * Filled by loadSettings. A later entry with the same key replaces the earlier one.
	 */
	private static Hashtable<String, String> dictionary = new Hashtable<String, String>();
	
	
	 /**
	  * Both PlayHaven failure paths clear the loading flag before notifying native code. They do
	  * not stamp m_nlastFailTime, so only the Chartboost failures open the ten-second window.
	  */
	 private static PHPublisherContentRequest.FailureDelegate  failDelegate = new PHPublisherContentRequest.FailureDelegate(){

		@Override
		public void didFail(PHPublisherContentRequest arg0, String error) {
			m_bLoadingAd = false;
			nativeInterstitialFailed(error);
		}

		@Override
		public void contentDidFail(PHPublisherContentRequest arg0, Exception e) {
			m_bLoadingAd = false;
			nativeInterstitialFailed(e.toString());
		}	
	};
	
	
	private static PHPublisherContentRequest.ContentDelegate contentDelegate = new PHPublisherContentRequest.ContentDelegate(){
		@Override
		public void requestFailed(PHAPIRequest arg0, Exception e) {
			nativeInterstitialFailed(e.toString());
			m_bLoadingAd = false;
		}

		@Override
		public void requestSucceeded(PHAPIRequest arg0, JSONObject arg1) {
		}

		@Override
		public void didDismissContent(PHPublisherContentRequest arg0, PHPublisherContentRequest.PHDismissType arg1) {
			m_bLoadingAd = false;
			// Stamps the dismiss time so didResumeFromPlayHaven answers true for the next 3000 ms.
			// It also clears the displayed flag so onResume does not report this dismissal a
			// second time.
			m_nlastDismissTime = System.currentTimeMillis();
			nativeInterstitialDismissed();
			m_bDidDisplayContent = false;			
		}

		@Override
		public void didDisplayContent(PHPublisherContentRequest arg0,
				PHContent arg1) {
			m_bDidDisplayContent = true;
		}

		@Override
		public void willDisplayContent(PHPublisherContentRequest arg0,
				PHContent arg1) {
			
		}

		@Override
		public void willGetContent(PHPublisherContentRequest arg0) {
			m_bLoadingAd = true;
		}
	};
	
	private static PHPublisherContentRequest.RewardDelegate  rewardDelegate = new PHPublisherContentRequest.RewardDelegate() {
		
		@Override
		public void unlockedReward(PHPublisherContentRequest request, PHReward reward) {
			// A null request is reported with an empty placement string.
			nativeGotReward(reward.quantity, request != null? request.placement : "");
		}
	};
	
	
	
	/**
	 * Every close and dismiss callback, for interstitials and more-games alike, resets the same
	 * state as PlayHaven's didDismissContent. Load failures stamp m_nlastFailTime and report an
	 * empty error. The should hooks all return true, so every request and display is allowed.
	 */
	private static ChartboostDelegate chartBoostDelegate = new ChartboostDelegate(){

		@Override
		public void didFailToLoadUrl(String arg0) {
			
			
		}
	
		@Override
		public void didCacheInterstitial(String arg0) {
			
			
		}

		@Override
		public void didCacheMoreApps() {
			
		}

		@Override
		public void didClickInterstitial(String arg0) {
			
			
		}

		@Override
		public void didClickMoreApps() {
			
		}

		@Override
		public void didCloseInterstitial(String arg0) {
			m_bLoadingAd = false;
			m_nlastDismissTime = System.currentTimeMillis();
			nativeInterstitialDismissed();			
			m_bDidDisplayContent = false;
		}

		@Override
		public void didCloseMoreApps() {
			m_bLoadingAd = false;
			m_nlastDismissTime = System.currentTimeMillis();
			nativeInterstitialDismissed();
			m_bDidDisplayContent = false;
		}

		@Override
		public void didDismissInterstitial(String arg0) {
			m_bLoadingAd = false;
			m_nlastDismissTime = System.currentTimeMillis();
			nativeInterstitialDismissed();
			m_bDidDisplayContent = false;
		}

		@Override
		public void didDismissMoreApps() {
			m_bLoadingAd = false;
			m_nlastDismissTime = System.currentTimeMillis();
			nativeInterstitialDismissed();
			m_bDidDisplayContent = false;
		}

		@Override
		public void didFailToLoadInterstitial(String arg0) {
			m_bLoadingAd = false;
			m_nlastFailTime = System.currentTimeMillis();
			nativeInterstitialFailed("");			
		}

		@Override
		public void didFailToLoadMoreApps() {
			m_bLoadingAd = false;
			m_nlastFailTime = System.currentTimeMillis();
			nativeInterstitialFailed("");
		}

		@Override
		public void didShowInterstitial(String arg0) {
			m_bDidDisplayContent = true;
		}

		@Override
		public void didShowMoreApps() {
			m_bDidDisplayContent = true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String arg0) {
			
			return true;
		}

		@Override
		public boolean shouldDisplayLoadingViewForMoreApps() {
			return true;
		}

		@Override
		public boolean shouldDisplayMoreApps() {
			
			return true;
		}

		@Override
		public boolean shouldRequestInterstitial(String arg0) {
	
			return true;
		}

		@Override
		public boolean shouldRequestInterstitialsInFirstSession() {
			return true;
		}

		@Override
		public boolean shouldRequestMoreApps() {
	
			return true;
		}
	
		
	};

	/**
	 * Walks the pull parser to the end of the document, collecting the key and value attributes of
	 * each entry element. The tag is matched ignoring case and attribute names are matched
	 * exactly. An entry missing either attribute is skipped. A parse or I/O error is logged and
	 * stops reading, but entries read before it remain in the dictionary.
	 */
	private static void loadSettings() 
	{
		Log.d(DEBUG_TAG,"Loading Settings");
		if (m_MainObject == null)
			Log.e(DEBUG_TAG,"Main Activity wasn;t set up");
		XmlResourceParser settingsXML = m_MainObject.getResources().getXml(m_MainObject.getResources().getIdentifier(SETTINGS_FILE_NAME, SETTINGS_FILE_TYPE, m_MainObject.getPackageName()));
		if (settingsXML == null)
		{
			Log.e(DEBUG_TAG,SETTINGS_FILE_NAME + "." + SETTINGS_FILE_TYPE + " not found");
		}
		else
		{
			try
			{				
				while (settingsXML.next() != XmlPullParser.END_DOCUMENT) 
				{
					int eventType = settingsXML.getEventType();
					// Reset on every parser event so attributes never carry over from one entry to
					// the next.
					String key = null;
					String value = null;
					switch (eventType) 
					{
						case XmlPullParser.START_DOCUMENT:
							break;	
						case XmlPullParser.START_TAG:
							if (settingsXML.getName().equalsIgnoreCase(SETTINGS_ENTRY_TAG)) 
							{
								for (int i = 0; i < settingsXML.getAttributeCount(); i++)
								{
									String attrname = settingsXML.getAttributeName(i);
									String attrvalue = settingsXML.getAttributeValue(i);
									 if (attrname.equals(SETTINGS_KEY_ATT))
									{
										key = attrvalue;
									}
									else if (attrname.equals(SETTINGS_VALUE_ATT))
									{
										value = attrvalue;
									}
								}
								if (key != null && value != null)
								{
									dictionary.put(key, value);
								}
							}
							break;
						 case XmlPullParser.END_TAG:
							 break;
					}
				}
			}
			catch (XmlPullParserException xppe)
			{
				Log.e(DEBUG_TAG,"XmlPullParserException"+(xppe.getMessage() != null?"Message: "+xppe.getMessage():""));
			} 
			catch (IOException ioe)
			{
				Log.e(DEBUG_TAG,"IOException"+(ioe.getMessage() != null?"Message: "+ioe.getMessage():""));
			}
			catch (Exception exc)
			{
				Log.e(DEBUG_TAG,"Exception"+(exc.getMessage() != null?"Message: "+exc.getMessage():""));
			}
			// Also reached after any caught exception, so the parser is closed whether or not
			// reading finished.
			settingsXML.close();
			Log.d(DEBUG_TAG,"Finished Loading Settings");
		}
	}
	/**
	 * Returns null for an absent key. For example, without an Ad_AppID entry, APP_ID in onCreate
	 * becomes null.
	 */
	public static String getSetting(String id)
	{
		if (!dictionary.containsKey(id))
			return null;
		return dictionary.get(id);
	}
	public static void onCreate(main act, RelativeLayout rl)
	{
		m_MainObject = act;
		
		ConnectivityManager connManager = (ConnectivityManager) m_MainObject.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// Only checks whether an active network exists at this moment.
		if (networkInfo == null)
		{
			bIsNetworkAvailable = false;
		}
		else
		{
			bIsNetworkAvailable = true;
		}

		// Settings must be loaded before the app id is read from them.
		loadSettings();
		APP_ID = getSetting("Ad_AppID");

		ChartBoostManager.getInstance().setChartboostDelegate(chartBoostDelegate);
		NMALib.setDevelopement(NMALib.DevelopementLevel.CREDENTIALS);
		// Maps the build's market to an NMALib store. MARKET_TYPE_APPLE and MARKET_TYPE_GAMESTICK,
		// the current default, fall through to Store.NONE.
		if (BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_GOOGLE)
		{
			NMALib.init(APP_ID, NMALib.Store.GOOGLE_PLAY, act, rl);
		}
		else if (BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_AMAZON)
		{
			NMALib.init(APP_ID, NMALib.Store.AMAZON, act, rl);
		}
		else if (BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_SAMSUNG)
		{
			NMALib.init(APP_ID, NMALib.Store.SAMSUNG, act, rl);
		}
		else if (BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_NOOK)
		{
			NMALib.init(APP_ID, NMALib.Store.BARNES_NOBLE, act, rl);
		}
		else
		{
			NMALib.init(APP_ID, NMALib.Store.NONE, act, rl);
		}
		NMALib.setMinTimeChecksDisabled(true);
	}
	
	public static void onStart()
	{
		NMALib.onStart();
	}
	public static void onRestart()
	{
	}
	public static void onPause()
	{
		NMALib.onPause();	
	}
	public static void onResume()
	{
		NMALib.onResume();
		// If content was shown but no dismiss callback has cleared the flag, the return to the
		// activity is treated as the dismissal. State is reset and native code is notified once.
		if (m_bDidDisplayContent)
		{
			m_bDidDisplayContent = false;
			m_bLoadingAd = false;
			m_nlastDismissTime = System.currentTimeMillis();
			nativeInterstitialDismissed();
		}
	}
	public static void onDestroy()
	{
		NMALib.onDestroy();
	}
	public static void JLaunchInterstitial(String placement,boolean bIsMNG) 
	{
		// Listeners are registered again on every launch so that PlayHaven callbacks reach this
		// class's delegates.
		PlayhavenManager.getInstance().setOnFailureListener(failDelegate);
		PlayhavenManager.getInstance().setOnContentListener(contentDelegate);
		PlayhavenManager.getInstance().setOnRewardListener(rewardDelegate);
		
		if (bIsMNG)
		{			
			// With no network recorded at onCreate, more-games reports failure immediately instead
			// of launching.
			if (bIsNetworkAvailable)
				NMALib.launchMoreGames();
			else
			{
				m_bLoadingAd = false;
				nativeInterstitialFailed("");
			}
		}
		else
			NMALib.launchInterstitial(placement);
	}
	public static String GetInterstitialMetric(String placement)
	{
		return placement + ", " + getLocalIpAddress() + "," + Locale.getDefault().getDisplayLanguage();		
	}
	
    /**
     * Returns the first non-loopback address in interface enumeration order, IPv4 or IPv6. Returns
     * null when there is none or when the interfaces cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) { 
                    	String ipAddress = inetAddress.getHostAddress();
                        Log.i("getLocalIpAddress", "***** IP="+ ipAddress); 
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getLocalIpAddress", ex.toString());
        }
        return null;
    }	
    
    /**
     * Depends on m_MainObject, which onCreate sets.
     */
    public static String GetDeviceId() {
    	return Settings.Secure.getString(m_MainObject.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    public static boolean didResumeFromPlayHaven(){
    	long now = System.currentTimeMillis();
    	// True while an ad is loading, within 10000 ms of a recorded failure, or within 3000 ms of
    	// a dismissal. For example, a dismissal at t and a call at t+2500 give true. A call at
    	// t+3500 gives false unless another condition holds.
    	return (now-m_nlastFailTime < 10000)||m_bLoadingAd || now - m_nlastDismissTime < 3000;
    }
}
