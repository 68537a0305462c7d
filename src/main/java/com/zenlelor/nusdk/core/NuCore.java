/*
 * Boots the SDK and holds its shared static state. init stores the config and reads the WebView
 * user agent, then starts a background thread that loads localized strings, asks the service
 * redirector for game settings and per-service URLs, and posts an init request; a session cookie
 * in the reply marks success. Errors reach the single registered NuListener through
 * notifyErrorListener, while success is posted on the main looper. The activity lifecycle hooks
 * track foreground state, drive the ad bar and alert windows, and report push clicks once init
 * succeeds. init must run before anything that reads configInfo.
 */
package com.zenlelor.nusdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AdInterstitials;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.pushnotification.AbstractC2DMPushNotificationReceiver;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NuCore
{
    /**
     * Encryption key for both the redirector request and the init request; it is also the default
     * gameKey of ConfigInfo.
     */
    private static final String UNITE_INIT_KEY = "0123456789ABCDEF";
    // Set here all the current NUSDK modules versions:
    private static final int nVerMajor = 2, nVerMinor = 2;

    private static Application      app;
    private static ConfigInfo       configInfo;
    private static NuListener       userListener;
    static NuCallBack               m_npnCB     = null;

    /**
     * Set only in makeInitCall, and only true when a session id was obtained; reset clears it and
     * the push-click thread polls it.
     */
    private static boolean  bInitSuccessfull = false;

    /**
     * Filled from the UNITE_SESSID_<gameId> cookie of the init reply; a null value means init has
     * not succeeded.
     */
    private static String strSessionId = null;
    /**
     * Comes from the redirector reply; it stays -1 if that reply could not be parsed, and the init
     * request then sends "-1".
     */
    private static int nGameId = -1;
    private static String strGameKey = null;
    private static int nPlatformId = -1;
    private static String   sAdMobID        = "";
    private static boolean  bLiveGame       = false;
    /**
     * Captured once in init from a temporary WebView and sent as the User-Agent header of the init
     * request.
     */
    private static String strUserAgent = null;

    private static boolean isStarted        = false;
    private static boolean isForeground     = false;
    /**
     * Raised by sendPushClickEvent and consumed by the next onResume.
     */
    private static boolean bSendPushClickEvent  = false;
    private static Activity m_mainActivity  = null;
    /**
     * Bound to the main looper so the success event reaches the listener on the UI thread rather
     * than on the init thread.
     */
    private static Handler  m_Handler       = null;
    /**
     * Guards replacing userListener and delivering errors, so an error is not handed to a listener
     * that is being swapped.
     */
    private static Object   userListenerLock = new Object();
    /**
     * Seconds between init attempts, read on every pass of the init loop, so a change applies at
     * the next attempt; -1 ends the thread after its first attempt.
     */
    private static int m_nNuCoreInitRetryDelay = 30;

    /**
     * JSON field names of the redirector reply; the service type strings are also the keys of the
     * Servers map.
     */
    private class SDRKEYS
    {
        private static final String GAMEID      = "game_id";
        private static final String ADMOBID     = "admobid";
        private static final String LIVEGAME    = "liveGame";
        private static final String SERVICES    = "services";
        private static final String SERVICE_TYPE    = "service_type";
        private static final String SERVICE_URL = "url";

        // Keys used by the services
        private static final String NAB         = "Ad-Bar";
        private static final String NPN         = "Push";
        private static final String NAW         = "Alert Window";
        private static final String NLT         = "Live Tuning";

        /**
         * The URL under this key receives both the init request and the push-click report.
         */
        private static final String REGISTER    = "Register Event";
        private static final String TOKENOFFER  = "ProcOffer";
        private static final String SECRET      = "secret_key";
        private static final String TOKENWALLET = "RequestWallet";
        private static final String TAPJOYID    = "TapJoyID";
        private static final String TAPJOYKEY    = "TapJoyKey";
        
    }

    /**
     * Maps service type to URL, filled from the redirector reply; before that reply is parsed
     * every lookup returns null.
     */
    public static class Servers
    {
        private static final Map<String, String> map = new HashMap<String, String>();
        /**
         * Default redirector address; getServersFromSDR uses it unless the system property
         * "nusdk.sdr" is set.
         */
        private static String SDR = "http://nu.sdk-services.example/unite/index.php/api/ServiceRedirector";

        private static String getFinalUrl(String url)
        {
            if(!url.toLowerCase().startsWith("http"))
                url = "http://" + url;

            return url;
        };

        /**
         * Null or empty URLs are skipped, which keeps any earlier entry for that key; a later
         * non-empty URL for the same key overwrites it.
         */
        private static void setServerUrl(String key, String url)
        {
            if(url != null && url.equals("") == false)
                map.put(key, getFinalUrl(url));
        }
        public static String getServerUrl(String key)
        {
            return map.get(key);
        }
    }

    private class DeviceType
    {
        public static final int Android = 2;
    }

    /**
     * Returns null for any key without a module, such as "ProcOffer" or "secret_key".
     */
    private static Config.eNuModule getModuleIdForSdrKey(String sdrKey)
    {
        return (sdrKey.equals(SDRKEYS.NAB) ? Config.eNuModule.AdBar :
            (sdrKey.equals(SDRKEYS.NPN) ? Config.eNuModule.PushNotification :
                (sdrKey.equals(SDRKEYS.NAW) ? Config.eNuModule.AlertWindow :
                    (sdrKey.equals(SDRKEYS.NLT) ? Config.eNuModule.LiveTuning :
                        (sdrKey.equals(SDRKEYS.REGISTER) ? Config.eNuModule.ServerEvents : null)))));
    }

    /**
     * Compares by getId and returns an empty string for modules that have no redirector key.
     */
    public static String getSdrKeyForModuleId(Config.eNuModule eModuleId)
    {
        return (eModuleId.getId() == Config.eNuModule.AdBar.getId() ? SDRKEYS.NAB :
            (eModuleId.getId() == Config.eNuModule.PushNotification.getId() ? SDRKEYS.NPN :
                (eModuleId.getId() == Config.eNuModule.AlertWindow.getId() ? SDRKEYS.NAW :
                    (eModuleId.getId() == Config.eNuModule.LiveTuning.getId() ? SDRKEYS.NLT :
                        (eModuleId.getId() == Config.eNuModule.ServerEvents.getId() ? SDRKEYS.REGISTER : "")))));
    }

    class Save
    {
        
        public static final String FILENAME = "unite.ini";
        
        public class Key
        {   
            public static final String SESSION_ID   = "session_id";
        }
    }
    
    /**
     * Indicates if the core initialization was successful or not.
     */
    public static boolean isInitSuccessfull()
    {
        return bInitSuccessfull;
    }
    
    public static String getAdMobID()
    {
        return sAdMobID;
    }
    
    /**
     * Stays true until the redirector reports liveGame as 1, and also when that field could not be
     * read.
     */
    public static boolean isTestMode()
    {
        return !bLiveGame;
    }

    private static void setSessionId(String strSessionId)
    {
        NuCore.strSessionId = strSessionId;
    }
    
    public static String getSessionId()
    {
        return strSessionId;
    }

    public static int getGameId()
    {
        return NuCore.nGameId;
    }

    public static int getPlatformId()
    {
        return NuCore.nPlatformId;
    }

    public static String getGameKey()
    {
        return strGameKey;
    }
    
    public static String getUserAgent()
    {
        return strUserAgent;
    }
    
    public static String getVersion()
    {
        return nVerMajor + "." + nVerMinor;
    }
    
    /**
     * carrierId has no constructor parameter and is never reassigned here, so init always sends
     * "unknown" as carrier_id. The only constructor overwrites the gameKey default.
     */
    public static class ConfigInfo
    {
        public Class<?>      MAIN_CLASS  = null;
        public int           MAIN_ICON   = 0;
        
        public int           gameId      = -1;
        public String        gameKey     = UNITE_INIT_KEY;
        String               carrierId   = "unknown";
        
        public Config.eMarket  market    = Config.eMarket.Unknown;
        public String        appVersion;
        
        public ConfigInfo(Class<?> mainClass, int iconID, String appVer,String key, Config.eMarket mkt)
        {
            MAIN_CLASS = mainClass;
            MAIN_ICON = iconID;
            this.appVersion = appVer;
            this.gameKey = key;
            this.market = mkt;
        }
    }
    
    public static Application getApplication()
    {
        return app;
    }
    
    public static Config.eMarket getMarket()
    {
        // Throws a NullPointerException if called before init has stored configInfo.
        return configInfo.market;
    }
    
    public static String getServerUrl(String key)
    {
        return Servers.getServerUrl(key);
    }
    
    public static void registerListener(NuListener userListener)
    {
        // Only one listener is held; a new registration replaces the old one, and null stops all
        // deliveries.
        synchronized (userListenerLock) {
            NuCore.userListener = userListener;
        }
    }

    public static ConfigInfo getConfigInfo()
    {
        return configInfo;
    }

    /**
     * Loads the NUSDK localized string files, unless they are already loaded.
     * @param activity The activity to use (should be the main activity of your app).
     */
    public static void initNUStrings(Context activity)
    {
        // The manager is initialized on every call, but the files are loaded only when the probe
        // string is missing, so repeated calls do not load them twice.
        LocalizedStringManager.init(activity, null);
        if (!isNUStringsLoaded())
        {
            LocalizedStringManager.loadStringFile("NUSDK_English.str",  Locale.ENGLISH);
            LocalizedStringManager.loadStringFile("NUSDK_French.str",   Locale.FRENCH);
            LocalizedStringManager.loadStringFile("NUSDK_Italian.str",  Locale.ITALIAN);
            LocalizedStringManager.loadStringFile("NUSDK_German.str",   Locale.GERMAN);
            // Locale has no Spanish constant, so the locale is built from its language code.
            LocalizedStringManager.loadStringFile("NUSDK_Spanish.str",  new Locale("es"));
        }
    }

    /**
     * Checks if the localized strings are loaded.
     * @return true, if they are loaded.
     */
    public static boolean isNUStringsLoaded()
    {
        // A single well-known key serves as the test: if it resolves, the string files are treated
        // as loaded.
        return LocalizedStringManager.getLocalizedString("OK_BUTTON", null) != null;
    }

    /**
     * Initializes UNITE core.
     * Core initialization is done asynchronously and the result is notified to the registered
     * listener as a core initialization success event or an error.
     * 
     * @param configInfo
     *            Info class that holds with the developer parameters about his app.
     * @param activity
     *            Main activity of the application that should be used as a context for UNITE.
     * @param userListener
     *            Class that has to implement NuListener interface so it receives 
     *            the initialization success or error event.
     */
    public static void init(ConfigInfo configInfo, final Activity activity, NuListener userListener) {

        NuCore.configInfo           = configInfo;
        // Set before the WebView step, so it stays true even if init returns early below.
        NuCore.isStarted            = true;

        app = activity.getApplication();
        m_mainActivity = activity;
        // Needs a live activity; the handler is used later by makeInitCall to post the success
        // event.
        m_Handler = new Handler(m_mainActivity.getMainLooper());
        strGameKey = NuCore.configInfo.gameKey;
        nPlatformId = DeviceType.Android;
        // If the WebView cannot be created, init returns before the listener is registered and the
        // thread is started, so no event or error is ever delivered.
        try{
            strUserAgent = new WebView(activity).getSettings().getUserAgentString();
        }catch (Exception e) {
            UtilLog.e("NUCORE", "NuCore failed to init (probably due to low memory).");
            return;
        }
        NuCore.registerListener(userListener);
        
        // The log file is cleared on every init call, before any attempt is logged.
        UtilLog.clearLogFile();
        new Thread("NuSdk.init")
        {
            public void run()
            {   
              // True means the attempt succeeded; the loop repeats while it is false.
              boolean bLoop=false;
              do
              {
                NuError     errorObject = null;
                try
                {  
                    initNUStrings(activity);
                    
                    // A failed redirector call does not stop this pass: makeInitCall still runs
                    // with whatever game id and URLs are already stored.
                    getServersFromSDR(activity, NuCore.configInfo.market.getId(), nPlatformId);
                    
                    // Call with the initial info.
                    errorObject = makeInitCall(activity, NuCore.configInfo.appVersion, NuCore.configInfo.carrierId, nPlatformId);
                    // Does nothing when errorObject is null, meaning success.
                    notifyErrorListener(errorObject);
                    bLoop = (errorObject==null);
                }
                catch (Exception e)
                {
                    // Any exception ends this attempt as an InternalException, which is then
                    // retried after the delay like any other failure.
                    String details = "Unhandled exception with message \"" + e.getLocalizedMessage() + "\"";
                    e.printStackTrace();
                    UtilLog.print( UtilLog.eOutTarget.LogAndFile, Log.ERROR, "CONNECTION_DEBUG", details);
                    CoreErrors.InternalException internalError = new CoreErrors.InternalException(details);
                    internalError.e = e;
                    notifyErrorListener(internalError);
                    bLoop = false;
                }

                // If the retry delay was set to -1, it means it shouldn't be used
                // so exit immediately from this thread.
                if(m_nNuCoreInitRetryDelay == -1)
                  return;

                // Wait before the next attempt
                if (!bLoop)
                {
                    try
                    {
                        // The delay is in seconds, so the default 30 becomes a 30000 ms sleep; an
                        // interrupt only ends the wait early.
                        Thread.sleep(m_nNuCoreInitRetryDelay * 1000);
                    }
                    catch (Exception e)
                    {
                    }
                }

              }while(!bLoop);
            }
        }.start();
    }

    private static void getServersFromSDR(Activity activity, int nAppIDType, int nDevIDType)
    {
        WebConnection conn = new WebConnection();
        conn.enableEncryption(true);
        conn.setEncryptionKey(UNITE_INIT_KEY);
    
        // For a market id of 3, the query reads
        // "?appID=<package>&appIDType=3&devID=<udid>&devIDType=2".
        String strAppend = String.format("?appID=%s&appIDType=%s&devID=%s&devIDType=%s",
                app.getPackageName(),       //appID
                nAppIDType,                 //appIDType
                Utils.getUDID(activity),    //devID
                nDevIDType);                //devIDType
        
        String strSDR = System.getProperty("nusdk.sdr", Servers.SDR);
        UtilLog.d("NuCore", "SDR Request: " + strSDR + strAppend);
        conn.sendRequest(strSDR + strAppend);
        
        // A transport error is only logged; the body is still read and parsed, and a bad body is
        // dropped in the parser.
        NuError err = conn.waitForServerResponse();
        if(err != null)
            UtilLog.d("NuCore", "SDR Error: " + err.details);
        
        String strResponse = conn.getResponseBody();
        UtilLog.d("NuCore", "SDR Response: " + strResponse);
        
        parseResponseFromSDR(strResponse);
        
        conn.stopConnection();
    }
    
    private static void parseResponseFromSDR(String response)
    {
        try {

            // Keys are read in order and any missing one throws. Fields read before the throw stay
            // set: if "services" is absent, the game id, AdMob id and live flag are still updated.
            JSONObject jsonSDR = new JSONObject(response);
            nGameId     = jsonSDR.getInt(SDRKEYS.GAMEID);
            
            sAdMobID    = jsonSDR.getString(SDRKEYS.ADMOBID);
            // Only exactly 1 selects live mode; any other integer keeps test mode.
            bLiveGame = (jsonSDR.getInt(SDRKEYS.LIVEGAME)==1)? true : false;
            
            // Read all services
            JSONArray jsonServices = jsonSDR.getJSONArray(SDRKEYS.SERVICES);
            
            JSONObject  jsonService;
            String      strServiceType;
            String      strServiceUrl;
            
            // Each entry must have both service_type and url, or the exception stops the loop and
            // leaves later services unregistered.
            for(int i = 0; i < jsonServices.length(); i++)
            {
                jsonService     = jsonServices.getJSONObject(i);
                strServiceType  = jsonService.getString(SDRKEYS.SERVICE_TYPE);
                strServiceUrl   = jsonService.getString(SDRKEYS.SERVICE_URL);
                
                Servers.setServerUrl(strServiceType, strServiceUrl);
            }
            UtilLog.d("test", "test");
         
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static NuError makeInitCall(final Activity activity, final String appVersion, String carrierId, int nPlatformID)
    {
        // Reports the default display size in pixels, e.g. "720x1280", as the resolution field.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        
        WebConnection conn = new WebConnection();
        
        conn.addHeader("User-Agent", getUserAgent());
        
        conn.enableEncryption(true);
        conn.setEncryptionKey(UNITE_INIT_KEY);
        
        // Send the initialization request.

        HashMap<String, String> map = new HashMap<String, String>();
        // Form fields posted to the Register Event URL; values go inside values[...] keys.
        map.put("type", "UNITE.INIT");
        map.put("values[game_id]", "" + nGameId);
        map.put("values[os_name]", Utils.getOSCodename());
        map.put("values[os_ver]", Utils.getOSVersion());
        map.put("values[resolution]", width+"x"+height);
        map.put("values[carrier_id]", carrierId);
        map.put("values[platform_id]", "" + nPlatformID);
        map.put("values[lang]", Utils.getLocale());
        map.put("values[model]", Utils.getModel());
        map.put("values[app_ver]", appVersion);
        map.put("values[manufacturer]", Utils.getManufacturer());
        map.put("values[unite_ver]", getVersion());

        map.put("values[udid]", Utils.getUDID(activity));
        
        map.put("values[legacy_udid]", Utils.getUDID(activity));
        
        // Keys and values are read back to back from the same unchanged map, so keys[i] is sent
        // paired with vals[i].
        final String[] keys = map.keySet().toArray(new String[map.keySet().size()]);
        final String[] vals = map.values().toArray(new String[map.values().size()]);

        // Test network. If no network, notify and return the error directly.
        if (!Utils.isNetworkAvailable(activity))
        {
            // When there is no network the request is never sent and the caller receives this
            // error to retry later.
            NuError errorObject = new CoreErrors.NetworkUnavailable();
            notifyErrorListener(errorObject);
            return errorObject;
        }
        else
        {
            // The URL is the Register Event entry from the redirector; it is null if that service
            // was not registered.
            conn.sendRequest(Servers.getServerUrl(SDRKEYS.REGISTER), keys, vals);
            conn.waitForServerResponse();
            // The cookie name includes the game id, e.g. "UNITE_SESSID_42" for game 42, so it
            // depends on the redirector having supplied that id.
            Cookie sessionCookie = conn.getCookie("UNITE_SESSID_" + nGameId);
            if (sessionCookie != null)
                strSessionId = sessionCookie.getValue();

            // Any value other than -1 counts as a transport failure, and the attempt returns
            // without reading further.
            if (conn.getError() != -1)
            {
                return new CoreErrors.Initialize();
            }
            else
            {
                conn.stopConnection();
                // A reply without the session cookie still counts as failed, even though the
                // request itself worked.
                NuCore.bInitSuccessfull = (strSessionId == null) ? false : true;
                if (userListener != null && m_Handler != null)
                {
                    // Posted to the main thread; the runnable checks the flag again at run time,
                    // so it raises the event only if init still counts as successful.
                    m_Handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (bInitSuccessfull)
                                userListener.onNotify(new CoreEvents.CoreInitSuccess());
                        }
                    });
                }
                // Without a session the error goes back to the init loop, which reports it and retries.
                if (!bInitSuccessfull)
                    return new CoreErrors.Initialize("Core Failed to Retrieve Session ID");
            }
        }
        // Null tells the init loop that this attempt succeeded, which ends its retries.
        return null;
    }
    
    public static void sendPushClickEvent()
    {
        bSendPushClickEvent = true;
    }

    public static void onCreate(Activity activity)
    {
        UtilLog.d("NUCORE", "onCreate");
        isStarted = true;
    }

    public static void onStart(Activity activity)
    {
        UtilLog.d("NUCORE", "onStart");
    }

    public static void onResume(Activity activity, RelativeLayout aRootLayout)
    {
        UtilLog.d("NUCORE", "onResume");
        // A push click is detected from the flag set by sendPushClickEvent or from an "onClick"
        // extra on the launching intent.
        if (bSendPushClickEvent || (activity != null && activity.getIntent() != null && activity.getIntent().hasExtra("onClick")))
        {
            //Sending request to server must be in some non-UI thread (ANR prevention)
            bSendPushClickEvent = false;
            // Removing the extra stops a later resume with the same intent from reporting the
            // click twice.
            activity.getIntent().removeExtra("onClick");
            new Thread("PUSH.CLICK")
            {
                @Override
                public void run()
                {
                    // The report needs the session and the Register Event URL, so the thread
                    // checks once a second until init has succeeded.
                    while(!isInitSuccessfull())
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(Exception e)
                        {}
                    }
                    
                    NuCore.sendPushClickEventRequest();
                                        
                    // Foreground is set only after the report, so the click is sent with state
                    // "out" unless an earlier resume had already set it.
                    NuCore.isForeground = true;
                    
                    NuCore.pushCallback();
                }
            }.start();
            
        }
        else
        {
            NuCore.isForeground = true;
        }
        if (aRootLayout != null)
        {
            // Called only when the caller provides a root layout.
            AdBar.reload(aRootLayout);
        }
        AdInterstitials.onResume();
    }

    public static void onPause(Activity activity)
    {
        UtilLog.d("NUCORE", "onPause");
        // Pauses the ad bar only; foreground state is cleared in onStop instead.
        AdBar.pauseAdvert(true);
    }

    public static void onStop(Activity activity)
    {
        UtilLog.d("NUCORE", "onStop");
        NuCore.isForeground = false;
    }

    public static void onRestart(Activity activity)
    {
        UtilLog.d("NUCORE", "onRestart");
    }

    public static void onDestroy(Activity activity)
    {
        UtilLog.d("NUCORE", "onDestroy");

        AdBar.stop();
        AlertWindow.stopAll();
        
        // reset keeps configInfo, the listener, the AdMob id, the live flag, the Servers map and
        // the retry delay; init must run again to rebuild the cleared state.
        reset();
    }
    
    public static void sendPushClickEventRequest()
    {
        WebConnection web = new WebConnection();
        web.addUniteInitHeader();
        web.enableEncryption(true);
        // Unlike the init request, this one is encrypted with the game key from ConfigInfo.
        web.setEncryptionKey(getGameKey());
        // Appends the campaign id and "in" or "out", taken from isInApplication at send time, to
        // the Register Event URL.
        web.sendRequest(getServerUrl(SDRKEYS.REGISTER) + 
            String.format("?type=PUSH.CLICK&campaign_id=%s&state=%s",
                    AbstractC2DMPushNotificationReceiver.getCampaignId(),
                    (isInApplication() ? "in" : "out")));
        
        web.waitForServerResponse();
    }
    
    public static void setPushCallback(NuCallBack npnCB)
    {
        NuCore.m_npnCB = npnCB;
    }
    
    protected static void pushCallback()
    {
        // The callback runs on the push-click thread, not on the UI thread.
        if(m_npnCB != null)
            m_npnCB.invoke();
    }

    public static boolean isInApplication()
    {
        // The non-short-circuit & gives the same result as && here, since both operands are plain
        // fields.
        return isStarted & isForeground;
    }

    public static void invokeStaticMethodVoid(String fullClassName, String methodName)
    {
        // Calls the no-argument overload by passing empty type and argument arrays.
        invokeStaticMethodVoid(fullClassName, methodName, new Class[] {}, new Object[] {});
    }

    public static void invokeStaticMethodVoid(String fullClassName, String methodName,
                                                      Class<?>[]   paramsType,
                                                      Object[]     paramsObj)
    {
        try
        {
            // getDeclaredMethod finds only methods declared by that class itself, not inherited
            // ones. For a static method the receiver passed to invoke is ignored.
            Class<?> clsObj = Class.forName(fullClassName);
            Method methodObj = clsObj.getDeclaredMethod(methodName, paramsType);
            methodObj.invoke(clsObj, paramsObj);
        }
        catch (Exception ex)
        {
            // Every failure, including lookup errors and exceptions thrown by the target, is
            // reported to the listener and logged rather than rethrown.
            CoreErrors.InternalException error = new CoreErrors.InternalException("Class of method not found: " + ex.getMessage());
            error.e = ex;
            notifyErrorListener(error);
            UtilLog.e("NUCORE", "Class of method not found: " + ex.getMessage());
        }
    }

    public static int invokeStaticMethodInt(String fullClassName, String methodName)
    {
        return invokeStaticMethodInt(fullClassName, methodName, new Class[]{}, new Object[]{});
    }

    public static int invokeStaticMethodInt(String fullClassName, String methodName,
                                            Class<?>[] paramsType, Object[] paramsObj)
    {
        // Integer.MIN_VALUE is returned when the call fails or its result is not an Integer, so
        // callers cannot tell that case apart from a real MIN_VALUE result.
        int retValue = Integer.MIN_VALUE;
        try
        {
            Class<?> clsObj = Class.forName(fullClassName);
            Method methodObj = clsObj.getDeclaredMethod(methodName, paramsType);
            Object obj = methodObj.invoke(clsObj, paramsObj);
            if(obj instanceof Integer)
                retValue = (Integer)obj;
        }
        catch (Exception ex)
        {
            CoreErrors.InternalException error = new CoreErrors.InternalException("Class of method not found: " + ex.getMessage());
            error.e = ex;
            notifyErrorListener(error);
            UtilLog.e("NUCORE", "Class of method not found: " + ex.getMessage());
        }
        return retValue;
    }

    public static String invokeStaticMethodString(String fullClassName, String methodName)
    {
        return invokeStaticMethodString(fullClassName, methodName, new Class[] {}, new Object[] {});
    }

    public static String invokeStaticMethodString(String fullClassName, String methodName,
                                            Class<?>[] paramsType, Object[] paramsObj)
    {
        // Null is returned when the call fails or its result is not a String.
        String retValue = null;
        try
        {
            Class<?> clsObj = Class.forName(fullClassName);
            Method methodObj = clsObj.getDeclaredMethod(methodName, paramsType);
            Object obj = methodObj.invoke(clsObj, paramsObj);
            if(obj instanceof String)
                retValue = (String)obj;
        }
        catch (Exception ex)
        {
            CoreErrors.InternalException error = new CoreErrors.InternalException("Class of method not found: " + ex.getMessage());
            error.e = ex;
            notifyErrorListener(error);
            UtilLog.e("NUCORE", "Class of method not found: " + ex.getMessage());
        }
        return retValue;
    }

    private static void reset()
    {
        // Clears session and device state so that isInApplication and isInitSuccessfull read false
        // after onDestroy.
        bInitSuccessfull = false;

        strSessionId = null;
        nGameId  = -1;
        strGameKey  = null;
        nPlatformId = -1;
        strUserAgent = null;

        isStarted        = false;
        isForeground     = false;
        bSendPushClickEvent = false;
    }

    public static void notifyErrorListener(NuError error)
    {
        synchronized (userListenerLock) {
            // Null errors are ignored, so callers may pass the result of makeInitCall without
            // checking it first.
            if(userListener != null && error != null)
            {
                // An exception thrown by the listener is caught and logged here, so the init
                // thread keeps running and retrying.
                try
                {
                    userListener.onError(error);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    UtilLog.print(UtilLog.eOutTarget.LogAndFile, Log.ERROR, "CONNECTION_DEBUG", "Exception in user code in nuCore userListner. " + e.toString() + "\n");
                }
            }
        }
    }

    /**
     * Sets the delay used to reinitialize NuSDK after a failed attempt in getting the initial data from SDR and initializing the core.
     * Initialization keeps retrying until it's successful unless the delay is set to -1 to force the core to stop initializing itself. 
     * @param nbSeconds Integer representing the number of seconds between each initialization attempt. -1 means no re-try should be used.
     */
    public static void SetNuCoreRetryDelay(int nbSeconds)
    {
        // A value of 0 retries without waiting, and -1 stops the loop after the attempt now in
        // progress.
        m_nNuCoreInitRetryDelay = nbSeconds;
    }
}
