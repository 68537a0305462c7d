/*
 * Fetches a JSON array of alerts from the alert server for one entry point on a background
 * ResponseThread, then shows them one at a time as an AlertDialog, a WebView panel with or without
 * a close button, or an NAWMngView game list. All state is static and shared between the caller's
 * thread, the UI thread and the worker and timer threads. init must run first: it builds the
 * overlay layout, web view, close button and connection, and creates the Handler that every view
 * change is posted through. getAlerts then starts a worker that waits for the core and the
 * network, sends the request and hands each alert to parseResponseJSON. After each hand-off the
 * worker polls until a close path sets bGotoNextAlert: the close button, the back key, the timeout
 * timer, dialog dismissal or hideMngView. Positions and sizes are percentages of the display,
 * which placeAlertModuleLayout and getMNGLayoutParams turn into pixels.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class creates an AlertWindow dialogue by requesting a response
 * from a server and displaying it.
 * 
 * 
 */
public class AlertWindow
{
    /**
     * JSON keys read from each alert object through JSONMessagePayload; the value under "type"
     * decides which of the show methods parseResponseJSON calls.
     */
    private static final String ALERT_TIMEOUT_KEY = "timeout";
    private static final String ALERT_TITLE_KEY = "title";
    private static final String ALERT_BODY_KEY = "body";
    private static final String ALERT_URL_KEY = "url";
    private static final String ALERT_TYPE_KEY = "type";
    /**
     * Values of the "type" key. AT_MNG selects the game list, AT_MODAL selects a dialog only when
     * a buttons array is present, and AT_WEBVIEW_SKIP selects startCustomAlert. Any other value,
     * including AT_MODAL without buttons, goes to startIngameAlert.
     */
    public  static final int    AT_MODAL = 1;
    public  static final int    AT_WEBVIEW_SKIP = 2;
    public  static final int    AT_WEBVIEW = 3;
	public  static final int    AT_MNG = 6;
    /**
     * Prefix compared case-insensitively against an alert URL in startCustomAlert; a match is
     * treated as an in-game action instead of a page to load.
     */
    private static final String ALERT_IGA_KEY = "iga";
	private static final String ALERT_VCAST_KEY = "vzw:";
	private static final String ALERT_MARKET_KEY = "market:";
	private static final String ALERT_POPUP_KEY = "popup://";
    /**
     * Values of each button's "type" inside the buttons array, mapped to the dialog's positive,
     * negative and neutral slots; any other value leaves that entry unused.
     */
    private static final int 	AT_BUT_POSITIVE = 1;
    private static final int 	AT_BUT_NEGATIVE = 2;
    private static final int 	AT_BUT_NEUTRAL = 3;
    private static final String ALERT_MDL_BUT_LABEL_KEY = "label";
    private static final String ALERT_MDL_BUT_TYPE_KEY = "type";
    private static final String ALERT_BUTTONS_KEY = "buttons";
    private static final String ALERT_BG_COLOR_KEY = "backgroundcolor";
    private static final String ALERT_WIDTH_KEY = "width";
    private static final String ALERT_HEIGHT_KEY = "height";
    private static final String ALERT_XPOS_KEY = "pos_x";
    private static final String ALERT_YPOS_KEY = "pos_y";
    /**
     * Keys holding image URLs for the close button. parseResponseJSON downloads them on the worker
     * thread and stores them on the button as overrides of the packaged assets.
     */
    private static final String ALERT_BUTTON_CLOSE_NORMAL_KEY = "button_close_normal";
    private static final String ALERT_BUTTON_CLOSE_DOWN_KEY = "button_close_down";

    /**
     * The mng_alert value is itself a JSON string that is parsed into a second object, and the
     * mng_ keys below are read from that object. mng_array is in turn a JSON array string with one
     * object per game.
     */
    private	static final String ALERT_MNG_KEY = "mng_alert";
    private static final String ALERT_MNG_HEADER_URL = "mng_image_header";
    private static final String ALERT_MNG_HEADER_EXTRA_URL = "mng_image_header_extra";
    private static final String ALERT_MNG_BACKGROUND_URL = "mng_background";
    private static final String ALERT_MNG_BG_TYPE = "mng_bg_flag";
    private static final String ALERT_MNG_ARRAY = "mng_array";
    private static final String ALERT_MNG_GAME_NAME = "mng_game_name";	
    private static final String ALERT_MNG_GAME_TYPE = "mng_type";
    private static final String ALERT_MNG_GAME_IMAGE = "mng_image";
    private static final String ALERT_MNG_GAME_TEXT = "mng_text";
    private static final String ALERT_MNG_GAME_EXTRA = "mng_info";
    private static final String ALERT_MNG_GAMES_TITLE_COLOR = "mng_games_title_color";

    /**
     * Created in init by new Handler(), so it is bound to the Looper of the thread that calls
     * init; every Runnable that touches views is posted here.
     */
    private static Handler              m_ActivityHandler = null;
    /**
     * Activity used for display metrics, dialogs and outgoing intents. changeOwner can replace it,
     * but the views built in init keep the context they were created with.
     */
    private static Activity             m_OwnerActivityContext 	= null;	

    /**
     * Downloads and decodes an image synchronously, with 30-second connect and read timeouts and
     * redirects followed. Any exception is logged and yields null, as does a stream BitmapFactory
     * cannot decode. parseResponseJSON calls this on the worker thread, so each download holds up
     * the alert that needs it.
     */
    static Bitmap getBitmapFromWeb(String url)
    {
        Bitmap bm = null;
        try
        {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            bm = BitmapFactory.decodeStream(conn.getInputStream(), null, opts);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("ImageLoader","The url is: "+url);
        }

        return bm;
    }

    /**
     * Copy of getAlerts' bShowLoading. When true, the worker covers the screen with a dimmed
     * loading overlay before the request and gives up at once if the core or network is not ready.
     * It also shows an error dialog when the server returns no alerts.
     */
    private static boolean m_bShowLoadingBar = false;
    /**
     * Set by handleBackButton while a loading-overlay fetch is running. The worker checks it after
     * the response arrives and, if it is set, clears it and returns without showing any alert.
     */
    private static boolean m_bStopGetAlertsFunction = false;

    /**
     * Percent position and size of the MNG view, saved by startMNGAlert so that getMNGLayoutParams
     * can recompute pixel bounds later in resetDim.
     */
    private static float m_nMNGposX;
    private static float m_nMNGposY;
    private static float m_nMNGWidth;
    private static float m_nMNGHeight;
    /**
     * Alpha from 0 to 255 applied to the overlay background behind the MNG list and the loading
     * overlay; hideMngView puts it back to 255.
     */
    private static int m_nMNGBgAlpha = 150;
    /**
     * -1 means no market filter; any other value is appended to the request URL as marketID.
     */
    private static int m_nMNGMarketID = -1;
    /**
     * Non-null exactly while a game list is attached to the overlay; resetDim, handleBackButton
     * and stopAll take their MNG branch on this.
     */
    private static NAWMngView m_pMNGView = null;
    
    /**
     * Optional callback that runs after the internal dismiss handling of every modal dialog,
     * including the connection error dialog shown by reset.
     */
    private static DialogInterface.OnDismissListener m_pDialogDismissListener = null;

    /**
     * Reports a flag rather than the view state: parseResponseJSON sets it for each alert, and
     * only ResponseThread.reset clears it at the end of a run. alertWindowIsShown checks actual
     * visibility instead.
     */
    public static boolean isAlertVisible()
    {
        return m_bAlertVisible;
    }

    /**
     * Removes and discards the game list on the UI thread, stopping its threads and clearing its
     * cache. It then hides the overlay, restores an opaque background and makes the web view
     * visible again for later alerts. bGotoNextAlert is set right away on the calling thread, so
     * the worker can move on before the posted Runnable has run.
     */
    public static void hideMngView()
    {
        Runnable alertRun = new Runnable()
        {
            @Override
            public void run()
            {
                if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);

                if(m_pMNGView != null)
                {
                    m_AlertModuleLayout.removeView(m_pMNGView);
                    m_pMNGView.clearCache();
                    m_pMNGView.shutDownThreads();
                }
                m_pMNGView = null;
                m_AlertModuleLayout.setVisibility(View.INVISIBLE);
                // startMNGAlert lowered this alpha; without restoring it, later web alerts would
                // be drawn over a translucent background color.
                m_AlertModuleLayout.getBackground().setAlpha(255);

                m_WebView.setVisibility(View.VISIBLE);
            }
        };
        m_ActivityHandler.post(alertRun);
        bGotoNextAlert = true;
    }

    /**
     * Only hides the overlay on the UI thread. Clearing the web view, the close button and
     * notifying the listener are left to each caller.
     */
    private static void hideView()
    {
        Runnable alertRun = new Runnable()
        {
            @Override
            public void run()
            {
                m_AlertModuleLayout.setVisibility(View.INVISIBLE);
            }
        };
        m_ActivityHandler.post(alertRun);
    }

    /**
     * Percent-escapes #, %, ' and ? before loadData, because loadData treats its string as URL
     * data where # would start a fragment and % an escape. Every other character passes through
     * unchanged. For example, "Save 50%? #1" becomes "Save 50%25%3f %231".
     */
    private static void webViewLoadData(String html) {
        StringBuilder buf = new StringBuilder(html.length());
        for (char c : html.toCharArray()) {
            switch (c) {
                case '#':
                    buf.append("%23");
                    break;
                case '%':
                    buf.append("%25");
                    break;
                case '\'':
                    buf.append("%27");
                    break;
                case '?':
                    buf.append("%3f");
                    break;
                default:
                    buf.append(c);
                    break;
            }
        }
        m_WebView.loadData(buf.toString(), "text/html", "utf-8");
    }

    /**
     * Records the arguments on the layout so resetDim can replay them, then converts the
     * percentages into pixels of the current display and re-attaches the overlay with those
     * bounds. For example, on a 1280x720 display, x=10, y=20, width=50 and height=30 give margins
     * of 128 and 144 and a size of 640x216. Values are truncated toward zero by the int casts.
     */
    private static void placeAlertModuleLayout(RelativeLayout mainView, final float x, final float y, final float width, final float height, int color, int align)
    {
        m_AlertModuleLayout.mainView = mainView;
        m_AlertModuleLayout.x = x;
        m_AlertModuleLayout.y = y;
        m_AlertModuleLayout.width = width;
        m_AlertModuleLayout.height = height;
        m_AlertModuleLayout.color = color;
        m_AlertModuleLayout.align = align;
        m_AlertModuleLayout.setBackgroundColor(color);

        float xPer = x/100.0f;
        float yPer = y/100.0f;
        float wPer = width/100.0f;
        float hPer = height/100.0f;

        DisplayMetrics metrics = new DisplayMetrics();
        m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int posX = (int) (metrics.widthPixels*xPer);
        int posY = (int) (metrics.heightPixels*yPer);
        int viewWidth = (int) (metrics.widthPixels*wPer);
        int viewHeight = (int) (metrics.heightPixels*hPer);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);

        lp.addRule(align);
        lp.setMargins(posX, posY, 0, 0);

        // A view can have only one parent, and addView throws for a child that already has one.
        // Removing it first lets the same overlay be re-added here with new layout params.
        mainView.removeView(m_AlertModuleLayout);
        mainView.addView(m_AlertModuleLayout, lp);
        mainView.forceLayout();
        mainView.measure(viewWidth, viewHeight);

        // The overlay is made visible on every placement, so callers that must stay hidden hide
        // their child views themselves afterwards.
        m_AlertModuleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Re-applies the stored placement against the current display metrics, for example after the
     * screen size changes. It does nothing before init or while the overlay is hidden.
     */
    public static void resetAlertViewDimensions()
    {
        if(m_AlertModuleLayout != null)
        {
            if(m_AlertModuleLayout.getVisibility() == View.VISIBLE)
            {
                m_AlertModuleLayout.resetDim();
            }
        }
    }

    /**
     * Runs on the worker thread and dispatches one alert object to the matching show method, which
     * posts the view work to the UI thread. Every branch that shows nothing, such as an unparsable
     * MNG object or an empty game list, sets bGotoNextAlert itself. Without that, the worker's
     * wait loop would have no close event to end it.
     */
    private static void parseResponseJSON(RelativeLayout mainLayout, float x, float y, ModalAlertClickHandler clickH, JSONObject respJSON)
    {
        m_bAlertVisible = true;
        // the earlier alert is gone: its timer ends without closing this one (see AlertTimerThread)
        m_pAlertTimerThread = null;

        UtilLog.d("NAW_DEBUG","parseResponseJSON");
        JSONMessagePayload response = new JSONMessagePayload(respJSON);
        UtilLog.d("NAW_DEBUG","finished parseResponseJSON");
        int nAlertType = response.getPayloadIntValue(ALERT_TYPE_KEY);

        // Game-list alert: the sizes come from the outer object, and everything else comes from
        // the nested mng_alert object.
        if(nAlertType == AT_MNG)
        {
            String strMNGAlert = response.getPayloadStringValue(ALERT_MNG_KEY);
            JSONObject mngAlert = null;
            try
            {
                // A malformed or missing nested object leaves mngAlert null; the else branch below
                // then reports the alert as hidden and advances.
                mngAlert = new JSONObject(strMNGAlert);
            }catch (Exception ex)
            {

            }

            if(mngAlert != null)
            {
                float nAlertX = 0;
                float nAlertY = 0;
                float nAlertWidth = response.getPayloadFloatValue(ALERT_WIDTH_KEY);
                float nAlertHeight = response.getPayloadFloatValue(ALERT_HEIGHT_KEY);

                // Both sizes must be positive for the server's placement to be used. Otherwise the
                // list fills the screen from 0,0, and the server's positions are not read. For
                // example, width 80 with height 0 gives a 100x100 list at 0,0.
                if(nAlertWidth <= 0 || nAlertHeight <= 0)
                {
                    nAlertWidth = 100;
                    nAlertHeight = 100;
                }else
                {
                    nAlertX = response.getPayloadFloatValue(ALERT_XPOS_KEY);
                    nAlertY = response.getPayloadFloatValue(ALERT_YPOS_KEY);
                }

                // From here on, response reads the nested object, so the header, background, color
                // and list keys are looked up there and not in the outer alert.
                response = new JSONMessagePayload(mngAlert);
                String strHeaderURL = response.getPayloadStringValue(ALERT_MNG_HEADER_URL);
                String strHeaderExtraURL = response.getPayloadStringValue(ALERT_MNG_HEADER_EXTRA_URL);
                UtilLog.d("parseResponseJSON - ","strHeaderExtraURL = "+strHeaderExtraURL);
                String strBgUrl = response.getPayloadStringValue(ALERT_MNG_BACKGROUND_URL);
                // A value that is not a decimal integer throws NumberFormatException here. The
                // exception leaves this method and is caught by the worker, which ends the run
                // through removeAllViews.
                Integer mngBGFlag = Integer.valueOf(response.getPayloadStringValue(ALERT_MNG_BG_TYPE));
                Integer mngGameTitleColor = 0;
                try
                {
                    // The title color is read as hexadecimal and stays 0 if parsing fails. For
                    // example, "FF8800" gives 16746496.
                    mngGameTitleColor = Integer.parseInt(response.getPayloadStringValue(ALERT_MNG_GAMES_TITLE_COLOR), 16);
                }catch (Exception ex)
                {

                }

                String strMNGArray = response.getPayloadStringValue(ALERT_MNG_ARRAY);	

                JSONArray gameList = null;
                try
                {
                    gameList = new JSONArray(strMNGArray);
                }catch (Exception ex)
                {

                }
                // The list is missing, unparsable or empty, so the alert closes at once and the
                // worker moves to the next one.
                if(gameList == null || gameList.length() == 0)
                {
                    if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
                    bGotoNextAlert = true;
                }else
                {
                    // Parallel arrays, where index i describes the i-th game in the list.
                    Integer[] pMngType = new Integer[gameList.length()];				
                    String pMngImageURL[] = new String[gameList.length()];				
                    String pMngText[] = new String[gameList.length()];				
                    String pMngInfo[] = new String[gameList.length()];				
                    String pMngTitle[] = new String[gameList.length()];
                    // A single try covers the whole loop, so the first entry that lacks a key or
                    // has a non-numeric type stops the filling. The remaining slots stay null, and
                    // the list is still shown with these partly filled arrays.
                    try
                    {						
                        for(int i=0; i<gameList.length(); i++)
                        {							
                            pMngType[i] = Integer.valueOf(gameList.getJSONObject(i).getString(ALERT_MNG_GAME_TYPE));
                            pMngImageURL[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_IMAGE);	
                            pMngText[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_TEXT);
                            pMngInfo[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_EXTRA);								    
                            pMngTitle[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_NAME);
                        }
                    }
                    catch (Exception ex)
                    { }	
                    startMNGAlert(mainLayout, strHeaderURL, strHeaderExtraURL, strBgUrl, mngBGFlag, mngGameTitleColor, pMngType, pMngTitle, pMngImageURL, pMngText, pMngInfo, nAlertX, nAlertY, nAlertWidth, nAlertHeight, 0);
                }
            }else
            {
                if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
                bGotoNextAlert = true;
            }
        }else
        {
            // Dialog and web alerts: the fields are read once into locals and captured by the
            // Runnables that the show methods post.
            final String strAlertBody = response.getPayloadStringValue(ALERT_BODY_KEY);
            final String strAlertUrl = response.getPayloadStringValue(ALERT_URL_KEY);
            final String strAlertTitle = response.getPayloadStringValue(ALERT_TITLE_KEY);
            final int nAlertTimeout = response.getPayloadIntValue(ALERT_TIMEOUT_KEY);	
            final int nAlertBgcolor = response.getPayloadColorValue(ALERT_BG_COLOR_KEY);	
            float nAlertWidth = response.getPayloadFloatValue(ALERT_WIDTH_KEY);	
            float nAlertHeight = response.getPayloadFloatValue(ALERT_HEIGHT_KEY);
            // The caller's position is used only when it lies in (0, 100]. Otherwise, including
            // when 0 is passed, the server's pos_x and pos_y apply.
            if(x <= 0 || x > 100) x = response.getPayloadFloatValue(ALERT_XPOS_KEY);
            if(y <= 0 || y > 100) y = response.getPayloadFloatValue(ALERT_YPOS_KEY);
            // Sizes are clamped so the panel ends at the screen edge or before it. For example,
            // with x=30, a width of 90 or 0 becomes 70.
            if(nAlertWidth <= 0 || nAlertWidth > 100-x) nAlertWidth = 100 - x;
            if(nAlertHeight <= 0 || nAlertHeight > 100-y) nAlertHeight = 100 - y;

            // Downloaded close images from the previous alert are dropped before the new ones are
            // fetched. Alerts without these URLs therefore fall back to the packaged assets.
            m_SkipButton.m_normalBMP = null;
            m_SkipButton.m_pressedBMP = null;

            String normalURL = response.getPayloadStringValue(ALERT_BUTTON_CLOSE_NORMAL_KEY);
            if(normalURL != null)
            {
                Bitmap normalBMP = getBitmapFromWeb(normalURL);
                if(normalBMP != null) m_SkipButton.m_normalBMP = new BitmapDrawable(normalBMP);
            }

            String pressedURL = response.getPayloadStringValue(ALERT_BUTTON_CLOSE_DOWN_KEY);
            if(pressedURL != null)
            {
                Bitmap pressedBMP = getBitmapFromWeb(pressedURL);
                if(pressedBMP != null) m_SkipButton.m_pressedBMP = new BitmapDrawable(pressedBMP);
            }

            UtilLog.d("NAW_DEBUG","r_body " + strAlertBody);
            UtilLog.d("NAW_DEBUG","r_url " + strAlertUrl);
            UtilLog.d("NAW_DEBUG","r_title " + strAlertTitle);
            UtilLog.d("NAW_DEBUG","r_type " + nAlertType);
            UtilLog.d("NAW_DEBUG","r_timeout " + nAlertTimeout);
            UtilLog.d("NAW_DEBUG","r_bgcolor " + nAlertBgcolor);
            UtilLog.d("NAW_DEBUG","r_width " + nAlertWidth);
            UtilLog.d("NAW_DEBUG","r_height " + nAlertHeight);
            UtilLog.d("NAW_DEBUG","r_btnCloseNormal " + normalURL);
            UtilLog.d("NAW_DEBUG","r_btnCloseDown " + pressedURL);


            JSONArray jsonButtons = null;
            try
            {
                // The buttons array is read from the raw object and not through the payload
                // wrapper; if it is absent, jsonButtons stays null and the alert is not shown as a
                // dialog.
                jsonButtons = respJSON.getJSONArray(ALERT_BUTTONS_KEY);
            }
            catch (JSONException jsonE)
            {
            }

            if(nAlertType == AT_MODAL && jsonButtons != null)
            {
                UtilLog.d("NAW_DEBUG","modal dialog");
                // PARSE ALERT BUTTONS
                String strButtonPositive = null;
                String strButtonNegative = null;
                String strButtonNeutral = null;
                // Only the first three entries are read. An entry that is missing or lacks a label
                // or type is logged and skipped. An entry whose type repeats an earlier one
                // overwrites that label.
                for (int i = 0; i < 3; i++)
                {
                    try
                    {
                        String strButtonLabel = jsonButtons.getJSONObject(i).getString(ALERT_MDL_BUT_LABEL_KEY);
                        int nButtonType = jsonButtons.getJSONObject(i).getInt(ALERT_MDL_BUT_TYPE_KEY);
                        UtilLog.d("NAW_DEBUG","Button label: " + strButtonLabel);
                        UtilLog.d("NAW_DEBUG","Button type: " + nButtonType);
                        switch (nButtonType)
                        {
                            case AT_BUT_POSITIVE:
                                strButtonPositive = strButtonLabel;
                                break;
                            case AT_BUT_NEGATIVE:
                                strButtonNegative = strButtonLabel;
                                break;
                            case AT_BUT_NEUTRAL:
                                strButtonNeutral = strButtonLabel;
                                break;
                            default:
                                break;
                        }
                    }
                    catch (JSONException jsonE)
                    {
                        UtilLog.d("NAW_DEBUG","JSONException at modal dialog");
                    }
                }

                ModalAlertClickHandler clickHandler;
                // Without a caller handler, every button just dismisses, and the dialog's dismiss
                // listener then lets the worker move on.
                if(clickH == null)
                {
                    clickHandler = new ModalAlertClickHandler()
                    {
                        @Override
                        public void onModalPositive(DialogInterface dialog)
                        {
                            dialog.dismiss();
                        }

                        @Override
                        public void onModalNeutral(DialogInterface dialog)
                        {
                            dialog.dismiss();
                        }

                        @Override
                        public void onModalNegative(DialogInterface dialog)
                        {
                            dialog.dismiss();
                        }
                    };
                }else
                {
                    clickHandler = clickH;
                }
                startModalAlert(strAlertTitle, clickHandler, strAlertBody, strAlertUrl, strButtonPositive, strButtonNegative, strButtonNeutral);
            }else
            {
                //individual timer for each alert

                if (nAlertTimeout > 0)
                {
                    // Timeout seconds become milliseconds, so 15 becomes 15000. Replacing
                    // m_pAlertTimerThread also tells any older timer still polling to quit without
                    // closing anything.
                    m_pAlertTimerThread = new AlertTimerThread(nAlertTimeout * 1000); // nAlertTimeout in seconds
                    m_pAlertTimerThread.setName("AlertModule-AlertTimerThread-" + m_iAlertTimerThreadCounter);
                    m_pAlertTimerThread.start();
                }

                // AT_WEBVIEW_SKIP shows the close button and can load a URL. Every other type
                // renders the body as inline HTML without the button.
                if(nAlertType == AT_WEBVIEW_SKIP)
                {
                    startCustomAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
                }else
                {
                    startIngameAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
                }
            }
        }
    }

    /**
     * The close button asset names are ignored.
     * @param activity Associated activity.
     * @param usePhoneAutoDensity True to use the device's auto-density, false to override and not use the device's auto-density
     * @param closeNormalAsset Unused.
     * @param closeDownAsset Unused.
     */
    public static void init(Activity activity, boolean usePhoneAutoDensity, String closeNormalAsset, String closeDownAsset)
    {
        // The two asset names are not passed on; the close button always loads its packaged asset
        // files.
        init(activity, usePhoneAutoDensity);
    }

    /**
     * @param activity Associated activity.
     * @param usePhoneAutoDensity True to use the device's auto-density, false to override and not use the device's auto-density
     */
    public static void init(Activity activity, boolean usePhoneAutoDensity)
    {
        init(activity, usePhoneAutoDensity, null);

    }

    /**
     * @param activity          Associated activity.
     * @param usePhoneAutoDensity True to use the device's auto-density, false to override and not use the device's auto-density
     * @param MNGMarketID       Used to get alerts for a specific market (i.e. Amazon), ignored if set to null.
     */
    public static void init(Activity activity, boolean usePhoneAutoDensity, Config.eMarket MNGMarketID)
    {
        // A null market keeps the previously set ID, which starts as -1, meaning no filter.
        if(MNGMarketID != null)
        {
            m_nMNGMarketID = MNGMarketID.getId();
        }

        // Reporting the error does not return early; the rest of init still runs with the given
        // activity.
        if(activity == null)
        {
            NuCore.notifyErrorListener(new AlertWindowErrors.Initialize("AlertWindow.init: Passed Activity is null."));
        }
        m_OwnerActivityContext = activity;

        // The connection and the Handler are created only together on the first init. A later init
        // keeps the Handler bound to the first caller's Looper.
        if(m_AlertResponseConn == null)
        {
            m_ActivityHandler = new Handler();
            m_bIsLoaded = false;
            m_AlertResponseConn = new WebConnection();
        }

        // The view tree is built once. A later init only replaces the owner activity and market
        // ID, and the existing views keep their first context.
        if(m_AlertModuleLayout == null)
        {
            m_AlertModuleLayout = new AlertLayout(m_OwnerActivityContext);
            m_AlertModuleLayout.setVisibility(RelativeLayout.INVISIBLE);

            // This writes into the DisplayMetrics object held by the context's Resources, so dp
            // sizes resolved through those Resources use a scale of 1 from then on.
            if(!usePhoneAutoDensity)
            {
                // Set density to "scale=1"		
                m_AlertModuleLayout.getContext().getResources().getDisplayMetrics().density = 1.0f;
            }

            m_WebView = new WebView(m_OwnerActivityContext)
            {
                @Override
                public boolean onTouchEvent(MotionEvent ev)
                {
                    // Focus is taken on touch release so that later key events, including back,
                    // are delivered to this web view.
                    switch (ev.getAction())
                    {
                        case MotionEvent.ACTION_UP:
                            this.requestFocusFromTouch();
                            break;
                    }

                    return super.onTouchEvent(ev);
                }

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event)
                {
                    // Back closes the current web alert the same way the close button does, and
                    // lets the worker go to the next alert. The method returns true for every key.
                    if ( (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        m_WebView.clearView();
                        m_WebView.setVisibility(View.INVISIBLE);
                        m_SkipButton.CanDraw(false);
                        hideView();
                        if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
                        bGotoNextAlert = true;
                    }
                    return  true;

                }

                @Override
                public boolean onCheckIsTextEditor()
                {
                    return super.onCheckIsTextEditor();
                }

            };
            // The client tracks page loading for the timeout timer and routes links; see
            // AlertWebViewClient.
            m_WebView.setWebViewClient(new AlertWebViewClient());

            m_WebView.setHorizontalScrollBarEnabled(false);
            m_WebView.setHorizontalScrollbarOverlay(false);
            m_WebView.setVerticalScrollBarEnabled(false);
            m_WebView.setVerticalScrollbarOverlay(false);

            // A scale of 0 leaves the initial zoom to the WebView's own defaults; together with
            // overview mode, pages open zoomed out to fit the panel.
            m_WebView.setInitialScale(0);
            
            WebSettings webSettings = m_WebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            m_WebView.getSettings().setBuiltInZoomControls(true);
            m_WebView.getSettings().setSupportZoom(true);
            m_WebView.getSettings().setLightTouchEnabled(true);
            m_WebView.getSettings().setLoadWithOverviewMode(true);
            m_WebView.getSettings().setUseWideViewPort(false);


            // Returns true for every key, so all key events reaching the web view are consumed
            // here. Only back on ACTION_UP closes the alert.
            m_WebView.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
                    {
                        m_WebView.clearView();
                        m_WebView.setVisibility(View.INVISIBLE);
                        m_SkipButton.CanDraw(false);
                        hideView();
                        if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
                        bGotoNextAlert = true;
                    }
                    return true;
                }
            });

            // The close button is added after the web view and therefore draws above it in the
            // top-left corner; its size is recomputed in onDraw.
            m_SkipButton = new AlertWindowButton(m_OwnerActivityContext);
            m_SkipButton.setId(0);
            m_SkipButton.setTag(0);
            m_SkipButton.setOnClickListener(new SkipButtonListener());

            RelativeLayout.LayoutParams  SKIP_BUTTON_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The web view fills the overlay, so the overlay's pixel bounds from
            // placeAlertModuleLayout set the page size.
            RelativeLayout.LayoutParams  WEB_VIEW_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

            SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            m_AlertModuleLayout.addView(m_WebView, WEB_VIEW_LP);
            m_AlertModuleLayout.addView(m_SkipButton, SKIP_BUTTON_LP);

            // A text message replaces the spinner on devices whose model name contains "nook", or
            // when ShowPleaseWait(true) was called before init. Only one indicator is ever
            // created, which is why every toggle of them checks for null.
            m_bIsNook = Build.MODEL.toLowerCase().contains("nook");				

            if (m_bIsNook || m_bShowPleaseWait)
            {
                m_pNowLoading = new TextView(m_OwnerActivityContext);
                m_pNowLoading.setTextSize(m_pNowLoading.getTextSize() * 2);
                m_pNowLoading.setText("Loading... \nPlease wait.");
                RelativeLayout.LayoutParams NowLoading_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                NowLoading_LP.addRule(RelativeLayout.CENTER_IN_PARENT);
                m_AlertModuleLayout.addView(m_pNowLoading, NowLoading_LP);
                m_pNowLoading.setVisibility(View.INVISIBLE);					
            }		 else
            {
                RelativeLayout.LayoutParams ProgressBar_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ProgressBar_LP.addRule(RelativeLayout.CENTER_IN_PARENT);
                m_pProgressBar = new ProgressBar(m_OwnerActivityContext);
                m_AlertModuleLayout.addView(m_pProgressBar, ProgressBar_LP);
                m_pProgressBar.setVisibility(View.INVISIBLE);			
            }
        }
    }

    /**
     * @param activity Associated activity.
     */
    public static void changeOwner(Activity activity)
    {
        // Only the reference used for metrics, dialogs and intents changes; views built in init
        // stay tied to their original context.
        m_OwnerActivityContext = activity;
    }
    /**
     * Used to set an encryption key for all received in game alerts.
     * @param strKey Key used for encryption.
     */
    public static void enableEncryption(String strKey)
    {
        // Normalises the key to exactly 16 characters, padding with '0' or truncating. For
        // example, "abc" becomes "abc" followed by 13 zeros, and a 20-character key keeps its
        // first 16. The key reaches only the connection object that exists now, which requires
        // init to have run.
        if(strKey == null)
        {
            NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is null."));
        }else if(strKey.length() <= 0)
        {
            NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is empty."));
        }

        m_bIsEncryptionEnabled = true;
        // Key length checks and padding
        int keyLength = strKey.length();
        if (keyLength < 16)
        {
            for (int i = 0; i < 16 - keyLength; i++)
            {
                strKey = strKey + "0";
            }
        }
        else if (keyLength > 16)
        {
            strKey = strKey.substring(0, 16);
        }
        if (m_AlertResponseConn != null)
        {
            m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
            m_AlertResponseConn.setEncryptionKey(strKey);
        }
    }

    /**
     * Disable encryption on the alert connection.
     */
    public static void disableEncryption()
    {
        // Applies only to the connection object that exists now; removeAllViews later replaces it
        // with a new WebConnection.
        m_bIsEncryptionEnabled = false;
        if (m_AlertResponseConn != null)
        {
            m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
        }
    }


    /**
     * Gets alerts received from server can be in game display system alerts or
     * MNG and displays them to be shown
     * @param mainView layout to be placed on.
     * @param clickH object to handle on click events
     * @param entryPoint to be specified to the server for it to properly identify the alert context
     * @param posX x position to put layout on
     * @param posY y position to put layout on
     */
    public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickH, int entryPoint, float posX, float posY){
        // Same as the full overload with the loading overlay turned off.
        getAlerts(mainView, clickH, entryPoint, posX, posY, false);
    }

    /**
     * Gets alerts received from server can be in game display system alerts or
     * MNG and displays them to be shown
     * @param mainView layout to be placed on.
     * @param clickH object to handle on click events
     * @param entryPoint to be specified to the server for it to properly identify the alert context
     * @param posX x position to put layout on
     * @param posY y position to put layout on
     * @param bShowLoading boolean if true will call onAlertVisibilityChanged(true) on inGameActionListener from AlertWindowListener during loading and release to onAlertVisibilityChanged(false) after loading has finished
     */
    public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickH, int entryPoint, float posX, float posY, boolean bShowLoading)
    {
        // Cancelling sets the shared bCancel flag, and the 65 ms pause matches the worker's poll
        // interval, giving the old thread one chance to see the flag. The old worker's teardown
        // then skips its UI part because crtResponseThread will already point to the new thread.
        if(crtResponseThread != null)
        {
            if(crtResponseThread.isAlive())
            {
                crtResponseThread.cancel();

                try
                {
                    Thread.sleep(65);
                }
                catch (Exception ex)
                {
                }
            }
        }

        // A null layout is reported, but the thread below is still created with it.
        if(mainView == null)
        {
            NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.getAlerts: Passed Layout is null."));
        }

        // The flag is static, so changing it also affects an older worker that has not finished
        // yet.
        m_bShowLoadingBar = bShowLoading;

        // The constructor posts the child layout setup to the Handler before start, so the setup
        // can run while the worker is still waiting or sending.
        crtResponseThread = new ResponseThread(posX, posY, entryPoint, mainView, clickH);
        crtResponseThread.setName("AlertModule-ResponseThread-" + m_iResponseThreadCounter);
        crtResponseThread.start();
    }

    /**
     * True only while the current worker thread is running. Threads that have ended, or that
     * removeMainThread dropped, do not count.
     */
    public static boolean isUpdating()
    {
        return (crtResponseThread != null && crtResponseThread.isAlive());
    }

    /**
     * Runs on the UI thread and shows the close button. With no URL, it renders the body as inline
     * HTML. A URL starting with the iga prefix is passed to the listener as an action, and no view
     * is shown. Any other URL is loaded in the web view, under a spinner that hides when progress
     * reaches 100.
     */
    private static void startCustomAlert(final RelativeLayout mainView, final String body, final String url, final float posX, final float posY, final float width, final float height, final int color)
    {
        Runnable alertRun = new Runnable()
        {
            @Override
            public void run()
            {
                if (mainView == null)
                {
                    NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
                }
				
                m_SkipButton.setVisibility(View.VISIBLE);

                UtilLog.d("NAW_DEBUG","body " + body);
                if (url == null)
                {
                    placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);
                    webViewLoadData("<html>" + body + "</html>");
                }
                else if(url.toLowerCase().startsWith(ALERT_IGA_KEY.toLowerCase()))
                {
                    // bCancel makes the worker stop waiting, skip the remaining alerts of this
                    // response and reset; nothing else would advance past an alert that shows no
                    // view.
                    bCancel = true;
                    if(inGameActionListener != null)
                    {
                        inGameActionListener.onInGameActionReceived(url.substring(("iga://").length()));
                    }else
                    {
                        NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
                    }
                }
                else
                {
                    placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);
				
					
                    // A new spinner layout is placed inside the web view for each URL load and set
                    // to GONE, not removed, once loading completes.
                    final ProgressBar pbLoading = new ProgressBar(m_WebView.getContext(),null, android.R.attr.progressBarStyle);
                    pbLoading.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams pbLoadingLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    pbLoadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    final RelativeLayout progressLayout = new RelativeLayout(m_WebView.getContext());
                    progressLayout.addView(pbLoading, pbLoadingLayoutParams);

                    ViewParent p = progressLayout.getParent();
                    if (p != null && (p instanceof RelativeLayout))
                    {
                        ((RelativeLayout) p).removeView(progressLayout);
                    }

                    m_WebView.addView(progressLayout, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

                    // This replaces any chrome client installed by an earlier alert, so only the
                    // newest spinner is hidden by progress updates.
                    m_WebView.setWebChromeClient(new WebChromeClient()
                    {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress)
                        {
                            if (newProgress == 100)
                            {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Clearing first stops the previous alert's page from showing while the new
                    // URL loads.
                    m_WebView.clearView();
                    m_WebView.loadUrl(url);
                }
            }
        };
        m_ActivityHandler.post(alertRun);
    }

    /**
     * Receives visibility changes and in-game actions. When null, visibility is not reported, and
     * in-game actions and page starts are reported as errors.
     */
    private static AlertWindowListener inGameActionListener;

    /**
     * To be called if need inGame action from string tag received on alert.
     * @param listener inGame action listener
     */
    public static void setInGameActionListener(AlertWindowListener listener)
    {
        inGameActionListener = listener;
    }

    /**
     * Builds and shows an AlertDialog on the UI thread, adding only buttons whose label is
     * non-empty. Title, message and labels pass through LocalizedStringManager. Any dismissal, by
     * button or back key, sets bGotoNextAlert and then calls the optional dismiss listener.
     * Exceptions while building are printed and not rethrown.
     */
    private static void startModalAlert(final String title, final ModalAlertClickHandler clickHandler, final String message, final String url, final String buttonPositive, final String buttonNegative, final String buttonNeutral)
    {
        Runnable alertRun = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    if (clickHandler == null)
                    {
                        NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startModalAlert: ModalAlertClickHandler is null."));
                    }

                    // Visibility is reported before the dialog is built, so the listener hears
                    // about it even if show then fails.
                    if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(true);

                    AlertDialog.Builder aDialog = new AlertDialog.Builder(m_OwnerActivityContext);
                    AlertDialog alert = aDialog.create();

                    UtilLog.d("NAW_DEBUG","Show modal alert dialog");

                    // Set alert button titles and actions
                    if (buttonPositive != null && !buttonPositive.equalsIgnoreCase(""))
                    {
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, LocalizedStringManager.getLocalizedString(buttonPositive), clickHandler);
                    }
                    if (buttonNegative != null && !buttonNegative.equalsIgnoreCase(""))
                    {
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, LocalizedStringManager.getLocalizedString(buttonNegative), clickHandler);
                    }
                    if (buttonNeutral != null && !buttonNeutral.equalsIgnoreCase(""))
                    {
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, LocalizedStringManager.getLocalizedString(buttonNeutral), clickHandler);
                    }
                    // Dismissal is the only thing that advances the worker past a dialog alert;
                    // button handlers must dismiss for the next alert to appear.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            UtilLog.d("test", "onDismiss ALERT WINDOW");
                            bGotoNextAlert = true;

							if(m_pDialogDismissListener != null)
							{
								m_pDialogDismissListener.onDismiss(dialog);
							}
                        }
                    });

                    alert.setTitle(LocalizedStringManager.getLocalizedString(title));
                    alert.setMessage(LocalizedStringManager.getLocalizedString(message));
                    alert.show();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };
        m_ActivityHandler.post(alertRun);
    }

    /**
     * Runs on the UI thread. It always places the overlay full-screen in black, whatever the
     * list's own size, and puts the game list inside it at the given percent bounds. It hides the
     * loading indicators, the close button and the web view, and replaces any list already shown.
     */
    private static void startMNGAlert(final RelativeLayout mainView, final String strHeaderURL, final String strHeaderExtraURL, final String strBgUrl, final int bgFlag, final Integer mngGameTitleColor, final Integer[] pMngType, final String[] pMngTitle, final String[] pMngImageURL, final String[] pMngText, final String[] pMngInfo, final float posX, final float posY, final float width, final float height, final int color)
    {
        Runnable alertRun = new Runnable()
        {
            @Override
            public void run()
            {
                placeAlertModuleLayout(mainView, 0, 0, 100, 100, Color.BLACK, 0);

                if(m_pNowLoading != null) m_pNowLoading.setVisibility(View.INVISIBLE);
                if(m_pProgressBar != null) m_pProgressBar.setVisibility(View.INVISIBLE);				
                m_SkipButton.setVisibility(View.INVISIBLE);
                m_WebView.setVisibility(View.INVISIBLE);

                if(m_pMNGView != null)
                {
                    m_AlertModuleLayout.removeView(m_pMNGView);
                    m_pMNGView.clearCache();
                    m_pMNGView = null;
                }

                m_pMNGView = new NAWMngView(m_OwnerActivityContext, strHeaderURL, strHeaderExtraURL, strBgUrl, mngGameTitleColor, pMngType, pMngTitle, pMngImageURL, pMngText, pMngInfo, bgFlag, width, height);
                m_nMNGposX = posX;
                m_nMNGposY = posY;
                m_nMNGWidth = width;
                m_nMNGHeight = height;
                RelativeLayout.LayoutParams lp = getMNGLayoutParams();

                // The black full-screen overlay is dimmed by m_nMNGBgAlpha so the content behind
                // the list shows through.
                m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);

                m_AlertModuleLayout.addView(m_pMNGView, lp);
                m_AlertModuleLayout.setFocusable(true);
                m_pMNGView.setVisibility(RelativeLayout.VISIBLE);
                
                m_pMNGView.setFocusable(false);
                
                // In loading-overlay mode the worker already reported visibility when loading
                // began, so it is not reported twice.
                if(!m_bShowLoadingBar && inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(true);
            }
        };
        m_ActivityHandler.post(alertRun);
    }

    /**
     * Runs on the UI thread and renders the body as inline HTML with the close button set to GONE.
     * The web view itself becomes visible again only in onPageFinished, after the HTML finishes
     * loading.
     */
    private static void startIngameAlert(final RelativeLayout mainView, final String body, final String url, final float posX, final float posY, final float width, final float height, final int color)
    {
        Runnable alertRun = new Runnable()
        {
            @Override
            public void run()
            {
                if (mainView == null)
                {
                    NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
                }		

                m_SkipButton.setVisibility(View.GONE);

                UtilLog.d("NAW_DEBUG","body " + body);
                {
                    placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);
                    webViewLoadData("<html>" + body + "</html>");
                }
            }
        };
        m_ActivityHandler.post(alertRun);
    }

    /**
     *  Class used to create a Thread to handle receiving a response from the server
     *  and displaying it on the layout
     */
    private static class ResponseThread extends Thread
    {
        /**
         * Per-request settings captured from getAlerts and used by run for the request URL and
         * each parseResponseJSON call.
         */
        private int nEntryPoint = 0;
        private float nX;
        private float nY;
        private ModalAlertClickHandler m_clickHandler;
        /**
         * These two are static, so all ResponseThreads share them. Each new thread overwrites the
         * parent, and the single child layout is reused and re-attached under it.
         */
        private static RelativeLayout m_childView;
        private static RelativeLayout m_parentView;
        /**
         * Runs on the caller's thread; the child layout work is posted. When a child already
         * exists, its previous content is removed, and the load flags are reset so the new run is
         * accepted.
         */
        ResponseThread(final float x, final float y, final int entrypoint, RelativeLayout parentView, ModalAlertClickHandler clickHandler)
        {
            this.nEntryPoint = entrypoint;
            this.nX = x;
            this.nY = y;
            this.m_clickHandler = clickHandler;
            m_parentView = parentView;			

            m_ActivityHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(m_childView == null)
                    {
                        m_childView = new RelativeLayout(m_parentView.getContext());
                    }else
                    {
                        m_bIsLoaded = false;
                        m_bAcceptAlert = true;
                        m_childView.removeAllViews();
                    }

                    // The child may still hang under an earlier parent. It is detached first
                    // because addView throws for a view that already has a parent.
                    ViewParent parentView = m_childView.getParent();
                    if(parentView != null && parentView instanceof ViewGroup)
                    {
                        (( ViewGroup)parentView).removeView(m_childView);
                    }

                    m_parentView.addView(m_childView);
                    // Brought to the front so that the alert overlay added into the child draws
                    // above the rest of the caller's layout.
                    m_parentView.bringChildToFront(m_childView);
                }
            });

            // Thread-name counter. getAlerts reads it after construction, so the first worker is
            // named "AlertModule-ResponseThread-1".
            m_iResponseThreadCounter++;
        }

        /**
         * Final teardown of a run. The posted part hides the overlay, empties and detaches the
         * child, and swaps in a fresh WebConnection. Only the worker that is still current does
         * that posted part.
         */
        private void removeAllViews()
        {
            UtilLog.d("NAW_DEBUG","ResponseThread removing all views");

            m_ActivityHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (crtResponseThread != null && crtResponseThread != ResponseThread.this)
                        return; // a later getAlerts has the views and the connection now
                    m_AlertModuleLayout.setVisibility(View.INVISIBLE);
                    m_childView.removeAllViews();

                    ViewParent parentView = m_childView.getParent();
                    if(parentView != null && parentView instanceof ViewGroup)
                    {
                        (( ViewGroup)parentView).removeView(m_childView);
                    }

                    // Stopping and replacing the connection ends any pending exchange, so the next
                    // run always starts on a new WebConnection.
                    m_AlertResponseConn.stopConnection();
                    m_AlertResponseConn = new WebConnection();
                }
            });

            // this thread ends here; a later one that getAlerts started stays current
            if (crtResponseThread == this)
                crtResponseThread = null;
        }

        /**
         * Order: return if another load holds m_bAcceptAlert, then poll once a second until the
         * core is initialised and the network is up. Next come the optional loading overlay,
         * building the URL, the encrypted request and a blocking wait. On success each alert is
         * shown in turn, and the run ends with reset and removeAllViews.
         */
        @Override
        public void run() {
            // An early return here skips removeAllViews, so nothing is torn down while another
            // load is still in progress.
            if (!m_bAcceptAlert)
                return;
            while (!NuCore.isInitSuccessfull() || !Utils.isNetworkAvailable(m_OwnerActivityContext))
            {

                // In loading-overlay mode a missing core or network is not waited out; reset(true)
                // shows the connection error dialog right away.
                if(m_bShowLoadingBar)
                {
                    reset(true);
                    return;
                }

                // Without the loading overlay, only a cancel ends this wait, which may otherwise
                // last until the core and network are ready.
                if(bCancel)
                {
                    reset();
                    return;
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception ex)
                {
                }
            }

            try{

                // Loading overlay: full-screen dimmed black panel, with the web view and close
                // button hidden and the indicator shown. Its touch listener returns true, so
                // touches do not reach the views behind it.
                if(m_bShowLoadingBar)
                {
                    if (m_AlertModuleLayout != null)
                    {
                        Runnable alertRun = new Runnable()
                        {
                            @Override
                            public void run()
                            {																									
								if(inGameActionListener != null)
								{
									inGameActionListener.onAlertVisibilityChanged(true);
								}

                                placeAlertModuleLayout(m_childView, 0f, 0f, 100f, 100f, Color.BLACK, 0);							

                                m_SkipButton.setVisibility(View.INVISIBLE);
                                m_WebView.setVisibility(View.INVISIBLE);

                                if(m_AlertModuleLayout.getBackground() != null)
                                {
                                    m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);			
                                }
                                m_AlertModuleLayout.setVisibility(RelativeLayout.VISIBLE);
                                m_AlertModuleLayout.setOnTouchListener(new View.OnTouchListener()
                                {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event)
                                    {												
                                        return true;
                                    }
                                });

                                if(m_pNowLoading != null) m_pNowLoading.setVisibility(View.VISIBLE);
                                if(m_pProgressBar != null) m_pProgressBar.setVisibility(View.VISIBLE);								
                            }
                        };
                        m_ActivityHandler.post(alertRun);
                    }
                }

                String strURL;

                // The entry point and optional market are appended as query parameters. For
                // example, entry point 3 with market 2 gives "...?awid=3&marketID=2".
                strURL = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow)) + "?awid=";
                strURL += this.nEntryPoint;

                if(m_nMNGMarketID != -1)
                {
                    strURL += "&marketID=" + m_nMNGMarketID;
                }

                // m_bAcceptAlert stays false until the first alert is handed over, so a getAlerts
                // call during the request makes the new worker return at the top of run.
                m_bIsLoaded = false;
                m_bAcceptAlert = false;

                m_AlertResponseConn.addUniteInitHeader();
                // Each request is sent encrypted with NuCore.getGameKey(), set on the connection
                // just before sending.
                m_AlertResponseConn.enableEncryption(true);
                m_AlertResponseConn.setEncryptionKey(NuCore.getGameKey());

                m_AlertResponseConn.sendRequest(strURL);
                UtilLog.d("NAW_DEBUG","sendRequest: " + strURL);
                // Blocks this worker until the exchange finishes.
                m_AlertResponseConn.waitForServerResponse();

                // An error code of -1 is what this method treats as success; anything else goes to
                // the else branch below.
                if(m_AlertResponseConn.getError() == -1)
                {
                    String response = m_AlertResponseConn.getResponseBody();
                    UtilLog.d("NAW_DEBUG","receivedResponse: " + response);
                    // The body must be a JSON array. Anything else throws JSONException, which
                    // ends the run through the catch and removeAllViews.
                    JSONArray jsonArray = new JSONArray(response);

                    // Clears cancel and shutdown requests made before the response arrived, so
                    // only requests made while the alerts are on screen stop the loop below.
                    bCancel = false;
                    bShuttingDown = false;

                    boolean bShowError = false;
                    if(m_bShowLoadingBar)
                    {
                        // Loading-overlay mode with no alerts: the indicator is hidden now, and
                        // reset(true) at the end shows the connection error dialog.
                        if(jsonArray.length() == 0)
                        {
                            bShowError = true;
                            m_bAcceptAlert = true;
                            Runnable alertRun = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(m_pNowLoading != null) m_pNowLoading.setVisibility(View.INVISIBLE);
                                    if(m_pProgressBar != null) m_pProgressBar.setVisibility(View.INVISIBLE);								
                                }
                            };
                            m_ActivityHandler.post(alertRun);
                        }

                        // The back key was pressed during loading. The run returns here without
                        // showing alerts and without reset or removeAllViews.
                        if(m_bStopGetAlertsFunction)
                        {
                            m_bStopGetAlertsFunction = false;
                            return;
                        }
                    }

                    // Shows one alert at a time. bGotoNextAlert is cleared before each hand-off,
                    // so only that alert's close path or a failed parse sets it again. A cancel
                    // stops both the wait and the loop.
                    for (int i = 0; i < jsonArray.length() && (!bCancel); ++i)
                    {
                        bGotoNextAlert = false;

                        parseResponseJSON(m_childView, this.nX, this.nY, m_clickHandler, jsonArray.getJSONObject(i));
                        // Re-opened after each hand-off; the web view client closes it again while
                        // a page is loading.
                        m_bAcceptAlert = true;

                        while(!bGotoNextAlert && !bCancel)
                        {
                            try
                            {
                                Thread.sleep(65);
                            }
                            catch (Exception ex)
                            {
                            }
                        }

                        // stopAll sets bShuttingDown; the flag is consumed here, and the remaining
                        // alerts are skipped.
                        if(bShuttingDown)
                        {
                            bShuttingDown = false;
                            break;
                        }

                        UtilLog.d("test", "goto next advert");
                    }

                    // The error dialog appears only when loading-overlay mode received an empty
                    // array.
                    reset(bShowError);

                }else
                {
                    // Failed exchange: later runs are allowed and, in loading-overlay mode, the
                    // listener hears that the overlay is gone. The return skips removeAllViews, so
                    // the child layout stays attached.
                    m_bAcceptAlert = true;
                    if(m_bShowLoadingBar && inGameActionListener != null)
                    {
                        inGameActionListener.onAlertVisibilityChanged(false);
                    }
                    return;
                }
            }catch(Exception ex)
            {
                // Parse and number errors from any alert land here and end the whole run,
                // including the alerts after the failing one.
                ex.printStackTrace();
            }

            removeAllViews();
        }

        /**
         * Sets the shared static flag, which stops whichever worker is currently waiting, not only
         * this instance.
         */
        public void cancel(){
            bCancel = true;
        }

        private static void reset()
        {
            reset(false);
        }

        /**
         * Clears the cancel and visibility flags. In loading-overlay mode, it hides the overlay
         * when there is no error, or shows a connection error dialog whose OK button hides it.
         * Without the loading overlay, the overlay is hidden by removeAllViews instead.
         */
        private static void reset(boolean bShowError)
        {
            bCancel = false;
            m_bAlertVisible = false;				

            if (m_bShowLoadingBar)
            {
                if(!bShowError)
                {
                    hideView();
                }else
                {
                    ModalAlertClickHandler clickHandler = new ModalAlertClickHandler()
                    {
                        @Override
                        public void onModalPositive(DialogInterface dialog)
                        {
                            dialog.dismiss();
                            hideView();
                        }

                        @Override
                        public void onModalNeutral(DialogInterface dialog)
                        {
                            dialog.dismiss();
                        }

                        @Override
                        public void onModalNegative(DialogInterface dialog)
                        {
                            dialog.dismiss();
                        }
                    };
                    startModalAlert("Error", clickHandler, "There was a problem with your Internet Connection", null, "OK", null, null);
                }
            }
        }
    }

    /**
     * Thread that hides the alert once it has been loaded and its timeout has elapsed.
     */
    private static class AlertTimerThread extends Thread
    {
        /**
         * Display time in milliseconds, counted only after the page has finished loading.
         */
        private final long m_AlertTimeout;

        /**
         * Thread-name counter; parseResponseJSON reads it after construction, so the first timer
         * is named "AlertModule-AlertTimerThread-1".
         */
        AlertTimerThread(final long alertTimeout)
        {
            m_AlertTimeout = alertTimeout;
            m_iAlertTimerThreadCounter++;
        }

        /**
         * Two phases, polled every 100 ms: first wait for m_bIsLoaded, then wait for the timeout.
         * Both stop as soon as this thread is no longer m_pAlertTimerThread. For example, a
         * 5-second timeout with a page that loads after 2 seconds closes the alert about 7 seconds
         * after start.
         */
        @Override
        public void run()
        {
            long startTime;

            while (!m_bIsLoaded && m_pAlertTimerThread == this)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }

            startTime = System.currentTimeMillis();

            while (System.currentTimeMillis() < m_AlertTimeout + startTime && m_pAlertTimerThread == this)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }

            if (m_pAlertTimerThread != this)
                return; // a later alert has the window: its own was closed before the timeout
            // Frees the slot before closing, so the alert is hidden and the worker advanced only
            // once for this timer.
            m_pAlertTimerThread = null;
            hideView();
            if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
            bGotoNextAlert = true;
        }
    }

    /**
     * Set by onPageFinished, also for inline HTML loaded with loadData, and cleared when a page
     * starts or fails. The timeout timer waits for it.
     */
    private static boolean                  m_bIsLoaded = false;
    /**
     * False while a request or page load is in progress. ResponseThread.run returns at once while
     * it is false.
     */
    private static boolean                  m_bAcceptAlert = true;
    private static AlertLayout              m_AlertModuleLayout = null;
    private static WebView                  m_WebView = null;
    private static AlertWindowButton        m_SkipButton = null;

    private static WebConnection		    m_AlertResponseConn = null;
    private static boolean                  m_bIsEncryptionEnabled = false;

    private static int                      m_iResponseThreadCounter = 0;
    private static int                      m_iAlertTimerThreadCounter = 0;
    /**
     * Volatile so that the timer thread sees replacement by a newer alert. Identity with this
     * field is how a timer knows it still owns the window.
     */
    private static volatile Thread          m_pAlertTimerThread = null;
    /**
     * Set by every close path on whatever thread it runs, and polled every 65 ms by the worker to
     * release the next alert.
     */
    private static boolean                  bGotoNextAlert = false;
    /**
     * Set by cancel and by in-game actions, and cleared by reset and by a successful response.
     * While it is set, the worker stops waiting and skips the remaining alerts.
     */
    private static boolean                  bCancel = false;
    /**
     * Set by stopAll; the worker breaks out of its alert loop after the current alert and clears
     * it.
     */
    private static boolean                  bShuttingDown = false;
    /**
     * The worker started last. removeAllViews and getAlerts compare against it so that an older
     * worker does not tear down a newer one's views.
     */
    private static volatile ResponseThread  crtResponseThread = null;

    private static boolean                  m_bAlertVisible = false;
    private static ProgressBar        	    m_pProgressBar = null;
    private static boolean                  m_bIsNook = false;
    private static boolean                  m_bShowPleaseWait = false;
    /**
     * Text loading indicator, created instead of m_pProgressBar when init chose the text message;
     * one of the two stays null.
     */
    private static TextView                 m_pNowLoading = null;

    /**
     * Close-button path: clears and hides the web view, drops the downloaded close images, hides
     * the overlay, reports visibility and lets the worker move on.
     */
    private static class SkipButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            m_WebView.clearView();
            m_WebView.setVisibility(View.INVISIBLE);
            m_SkipButton.CanDraw(false);
            hideView();
            if (inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
            UtilLog.d("NAW_DEBUG","SKIP Button for WebView");
            bGotoNextAlert = true;
        }
    }

    /**
     * Tracks page loading in the shared flags the timer and worker use, and routes every link
     * either to the system or back into this web view.
     */
    private static class AlertWebViewClient extends WebViewClient
    {
        /**
         * URL of the page currently starting; onLoadResource compares against it to notice the
         * main document being loaded.
         */
        private String mainURL = "";
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // A failed load is not marked loaded, and new requests are accepted again.
            m_bIsLoaded = false;
            m_bAcceptAlert = true;
        }

        /**
         * Each page start marks the alert as loading and reports it visible; a missing listener is
         * reported as an error.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            mainURL = url;
            m_bIsLoaded = false;
            m_bAcceptAlert = false;
            if(inGameActionListener != null)
            {
                inGameActionListener.onAlertVisibilityChanged(true);
            }else
            {
                NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
            }
        }

        /**
         * When the main document itself is fetched as a resource, the loading state is applied
         * again, without the missing-listener error.
         */
        @Override
        public void onLoadResource(WebView view, String url)
        {
			if(mainURL.equals(url)){
				doOnPageStarted();
			}
			
        }
		
		private void doOnPageStarted(){
			m_bIsLoaded = false;
            m_bAcceptAlert = false;
            if(inGameActionListener != null){
                inGameActionListener.onAlertVisibilityChanged(true);
            }
		}

        /**
         * Marks the page loaded, which starts the timeout countdown, shows the web view and lets
         * the close button draw; the button's visibility itself is set by the show methods.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            m_bIsLoaded = true;
            m_bAcceptAlert = true;
            m_WebView.setVisibility(View.VISIBLE);

            m_SkipButton.CanDraw(true);
        }

        private static String getFinalUrl( String url )
        {
            String finalURL = url;
            if ((finalURL.toLowerCase().startsWith("http") == false) && (finalURL.toLowerCase().startsWith("https") == false))
            {
                finalURL = "http://" + finalURL;
            }
            return finalURL;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.startsWith(ALERT_POPUP_KEY))
            {
                String s= url.replace(ALERT_POPUP_KEY, "");
                if (m_OwnerActivityContext != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getFinalUrl(s)));

                    m_OwnerActivityContext.startActivity(intent);
                }

            }
			else if (url.startsWith(ALERT_MARKET_KEY) || url.startsWith(ALERT_VCAST_KEY))
			{
                if (m_OwnerActivityContext != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    m_OwnerActivityContext.startActivity(intent);
                }
			}
            else
            {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Class designed to enforce the size, color, position and content of the layout on which the alerts appear
     */
    private static class AlertLayout extends RelativeLayout
    {
        /**
         * Last placement passed to placeAlertModuleLayout, kept so that resetDim can rebuild the
         * same percent bounds on new display metrics.
         */
        float x = 0;
        float y = 0;
        float width = 0;
        float height = 0;
        RelativeLayout mainView = null;
        int color = 0;
        int align = 0;

        public AlertLayout(Context context)
        {
            super(context);
        }

        /**
         * With a game list shown, it re-places the overlay full-screen and re-attaches the list
         * with bounds recomputed from the saved MNG percentages. Otherwise it replays the last
         * stored placement, if there is one.
         */
        protected void resetDim()
        {
            if(m_pMNGView != null)
            {
                placeAlertModuleLayout(mainView, 0f, 0f, 100f, 100f, Color.BLACK, 0);
                RelativeLayout.LayoutParams lp = getMNGLayoutParams();
                m_pMNGView.resetDim();
                m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);
                m_AlertModuleLayout.removeView(m_pMNGView);
                m_AlertModuleLayout.addView(m_pMNGView, lp);
            }else if(mainView != null)
            {
                placeAlertModuleLayout(mainView, x, y, width, height, color, align);
            }
        }
    }

    /**
     * Class button to be displayed in internal alert webview
     * in order to display a close button.
     */
    private static class AlertWindowButton extends Button
    {
        /**
         * Packaged close images loaded once in the constructor; m_normalBMP and m_pressedBMP hold
         * per-alert downloaded images that take priority when present.
         */
        Drawable pressed = null;
        Drawable normal = null;
        BitmapDrawable m_normalBMP = null;
        BitmapDrawable m_pressedBMP = null;
        /**
         * Starts at 32x32 and is resized on every draw to a share of the overlay size.
         */
        RelativeLayout.LayoutParams  lp = null;
        /**
         * Gate for drawing; toggled through CanDraw, which is called with true when a page
         * finishes and with false on close.
         */
        boolean m_bCanDraw = false;

        public AlertWindowButton(Context context)
        {
            super(context);
            lp = new RelativeLayout.LayoutParams(32, 32);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            try
            {
                // If either asset is missing, both become null and the button draws with no
                // background, even when downloaded images exist.
                pressed = Drawable.createFromStream(context.getAssets().open("NUSDK_close_down.png"),null);
                normal = Drawable.createFromStream(context.getAssets().open("NUSDK_close_normal.png"),null);
            } catch (IOException e)
            {
                pressed = null;
                normal = null;
                e.printStackTrace();
            }

            this.setBackgroundDrawable(null);
            m_bCanDraw = false;
        }

        /**
         * The side is 10% of the overlay's shorter side. For example, a 640x216 overlay gives a
         * 21-pixel button. The background is picked on each draw from the press state, preferring
         * the downloaded image over the asset.
         */
        @Override
        public void onDraw(Canvas canvas)
        {
            if(m_bCanDraw)
            {
                super.onDraw(canvas);
                int nWidth = m_AlertModuleLayout.getWidth();
                int nHeight = m_AlertModuleLayout.getHeight();

                int nDim = nWidth;
                if(nWidth > nHeight) nDim = nHeight;

                float nButtonDim = nDim * 0.1f;
                lp.width = (int)nButtonDim;
                lp.height = (int)nButtonDim;

                this.setLayoutParams(lp);
                if(pressed != null && normal != null)
                {
                    if (this.isPressed())
                    {
                        if(m_pressedBMP != null) this.setBackgroundDrawable(m_pressedBMP);
                        else this.setBackgroundDrawable(pressed);
                    }
                    else
                    {
                        if(m_normalBMP != null) this.setBackgroundDrawable(m_normalBMP);
                        else this.setBackgroundDrawable(normal);
                    }
                }else
                {
                    this.setBackgroundDrawable(null);
                }
            }
        }

        /**
         * With false, it releases the downloaded images, clears the background and hides the
         * button; with true, it only re-enables drawing and leaves visibility to the show methods.
         */
        void CanDraw(boolean bDraw)
        {
            if(!bDraw)
            {
                if(m_normalBMP != null)
                {
                    m_normalBMP.setVisible(false, true);
                    m_normalBMP = null;
                }

                if(m_pressedBMP != null)
                {
                    m_pressedBMP.setVisible(false, true);
                    m_pressedBMP = null;
                }

                this.setBackgroundDrawable(null);
                this.setVisibility(View.INVISIBLE);
            }

            m_bCanDraw = bDraw;
        }
    }

    static int tickCount = 0;
    static boolean pauseRotate = false;

    /**
     * Same percent-to-pixel mapping as placeAlertModuleLayout, using the saved MNG bounds and no
     * alignment rule. For example, on 1080x1920 with position 10,5 and size 80x90, it gives
     * margins of 108 and 96 and a size of 864x1728.
     */
    private static RelativeLayout.LayoutParams getMNGLayoutParams()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float xPer = m_nMNGposX/100.0f;
        float yPer = m_nMNGposY/100.0f;
        float wPer = m_nMNGWidth/100.0f;
        float hPer = m_nMNGHeight/100.0f;

        int pX = (int) (metrics.widthPixels*xPer);
        int pY = (int) (metrics.heightPixels*yPer);
        int viewWidth = (int) (metrics.widthPixels*wPer);
        int viewHeight = (int) (metrics.heightPixels*hPer);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);				
        lp.setMargins(pX, pY, 0, 0);

        return lp;
    }

    /**
     * For the host's back handling; returns true only while the overlay is visible. A game list is
     * closed through hideMngView. Otherwise the overlay and indicators are hidden and, in
     * loading-overlay mode, m_bStopGetAlertsFunction makes the worker drop the pending response.
     * In both cases the worker is cancelled.
     */
    public static boolean handleBackButton()
    {
        boolean handled = false;
        if(m_AlertModuleLayout != null)
        {
            if(m_AlertModuleLayout.getVisibility() == View.VISIBLE)
            {
                if(m_pMNGView != null)
                {
                    // Cancelling first sets bCancel, so the worker leaves its loop instead of
                    // taking the bGotoNextAlert set by hideMngView as a cue to show the next
                    // alert.
                    removeMainThread();
                    hideMngView();
                    handled = true;
                }else
                {
                    if(m_bShowLoadingBar)
                    {
                        m_bStopGetAlertsFunction = true;
                        if(inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
                        hideView();
                    }else
                    {
                        if(inGameActionListener != null) inGameActionListener.onAlertVisibilityChanged(false);
                        hideView();
                    }

                    Runnable alertRun = new Runnable()
                    {
                        @Override
                        public void run()
                        {											
                            if(m_pNowLoading != null) m_pNowLoading.setVisibility(View.INVISIBLE);
                            if(m_pProgressBar != null) m_pProgressBar.setVisibility(View.INVISIBLE);								
                        }
                    };
                    // Dropping the worker reference before it ends lets its removeAllViews still
                    // tear the views down, because crtResponseThread is then null and no longer
                    // points to another thread.
                    removeMainThread();
                    m_ActivityHandler.post(alertRun);
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Reads the overlay's current visibility; hides are posted to the UI thread, so right after
     * hideView this can still return true.
     */
    public static boolean alertWindowIsShown()
    {
        if (m_AlertModuleLayout != null && m_AlertModuleLayout.getVisibility() == View.VISIBLE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Set the background alpha of the layout behind the MNG list.
     * 
     * @param alpha Value between 0 and 255, default is 150.
     * 
     */

    public static void setMNGListBgAlpha(int alpha)
    {
        // Stored as given, with no range check; it applies the next time a game list or loading
        // overlay is shown, or on resetDim.
        m_nMNGBgAlpha = alpha;			
    }

    /**
     * Cancels the alerts being fetched or shown and hides the visible one; safe before init.
     */
    public static void stopAll()
    {
        // Visibility is read before anything is hidden, so that the listener is told only when
        // something was actually on screen. bShuttingDown and the worker cancel come before the
        // init check, so they take effect even before init.
        final boolean bWasVisible = alertWindowIsShown();
        bShuttingDown = true;
        removeMainThread();
        if (m_ActivityHandler == null || m_AlertModuleLayout == null)
            return;
        // hideMngView reports visibility and advances the worker itself, so this branch returns
        // without posting its own notification.
        if (m_pMNGView != null)
        {
            hideMngView();
            return;
        }
        hideView();
        if (bWasVisible && inGameActionListener != null)
        {
            // Posted after hideView, so the listener hears about it after the overlay has been
            // hidden on the UI thread.
            m_ActivityHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    inGameActionListener.onAlertVisibilityChanged(false);
                }
            });
        }
    }

    /**
     * Cancels the running worker like getAlerts does, then forgets it. The cancelled thread's
     * removeAllViews still performs its UI teardown, because crtResponseThread no longer points to
     * a different thread.
     */
    private static void removeMainThread()
    {
        if(crtResponseThread != null)
        {
            if(crtResponseThread.isAlive())
            {
                crtResponseThread.cancel();

                try
                {
                    Thread.sleep(65);
                }
                catch (Exception ex)
                {
                }
            }
        }
        crtResponseThread = null;
    }
	
	/// Set true to use loading strings, false to use animated progress bar for loading alert.
	public static void ShowPleaseWait(boolean show)
	{
		// Read only in init, when the loading indicator is created, so it must be called before
		// the first init to take effect.
		m_bShowPleaseWait = show;
	}

	/** Ability to listen for dismissing of the ModalAlerts (allows you to execute code on dismissal)
	 * 
	 * 
	 */
	public static void setDialogOnDismissListener(DialogInterface.OnDismissListener dl)
	{
		// Called after bGotoNextAlert has been set, for every modal dialog this class shows,
		// including the connection error dialog.
		m_pDialogDismissListener = dl;
	}
}
