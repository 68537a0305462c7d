/*
 * Builds a signed GET for a token-wallet operation chosen by an integer request code and runs it
 * on a background thread, passing the reply to native code. Gifting sends offer GIFTING_ID, and
 * the two balance codes call requestWallet. The three token-use codes send offer USETOKEN_ID with
 * the offline amount read from native code. Every request is signed with an MD5 of its fields plus
 * SALT. Results go to nativeProcessResponse, and failures go to nativeRequestFailed.
 */
package com.zenlelor.tokens;

import android.util.Log;

import com.zenlelor.namcoworks.BuildConfig;
import com.zenlelor.namcoworks.main;
import com.zenlelor.namcoworks.mainRenderer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokensBalanceWrapper {
 
  private static final String SALT = "SIGNATURE_SALT_PLACEHOLDER";
  
  private static final String APP_ID_TYPE = "2";
  
  /**
   * Set by onCreate and cleared by onDestroy. JTokensBalanceDoRequest reads the package name
   * through it, so a request made outside that window fails.
   */
  private static main m_pMainObject = null;
  
  /**
   * Offer ids placed in both the signature and the offer_id parameter.
   */
  private static final int GIFTING_ID = 125;
  private static final int USETOKEN_ID = 126;
  
  private static final int NW_REQUEST_TIMEOUT = 15 * 1000; // 15 sec in ms
  
  // request types
  private static final int Balance_Request_Unknown         = 0;
  /**
   * Request codes accepted by JTokensBalanceDoRequest. Unknown (0), Debug and any unlisted value
   * leave API empty.
   */
  private static final int Balance_Request_Gifting         = 1;
  private static final int Balance_Request_Get_Balance      = 2;
  private static final int Balance_Request_Get_Balance_Feedback      = 3;
  private static final int Balance_Request_Token_Used      = 4;
  private static final int Balance_Request_Token_Used_Wait = 5;
  private static final int Balance_Request_Send_Offline_Tokens = 6;
  private static final int Balance_Action_Debug  = 7;
  
  
  
  public static void onCreate(main mainObject)
  {
    m_pMainObject = mainObject;
  }
  
  /**
   * Produces 32 lowercase hex characters, with each masked byte padded to two digits, or returns
   * "" if MD5 is unavailable.
   */
  public final static String md5(final String s) {
    final String MD5 = "MD5";
    try {
        //Create MD5
        MessageDigest digest = MessageDigest.getInstance(MD5);
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();

        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++) {
            String h = Integer.toHexString(0xFF & messageDigest[i]);      
            while (h.length() < 2)
                h = "0" + h;
            hexString.append(h);
        }
        return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    }
    return "";        
  }
  
  public static void onDestroy()
  {
      m_pMainObject = null;
  }
  
  /**
   * Also used by ReceiptVerifyWrapper as the base URL for its requests.
   */
  public static native String nativeGetTokensServerAddress();
  
  /**
   * Always reports that this is not the first launch.
   */
  public static boolean JCheckAppLaunchedFirstTime()
  {
      return false;
  }
  
  ///////////////////////////////////////////////////////////////////////
  // Sends get request asynchronously
  // reply is passed to nativeProcessResponse, failures to nativeRequestFailed
  ///////////////////////////////////////////////////////////////////////
  public static native int nativeGetOfflineTokensUsed();
  public static native void nativeProcessResponse(String sJTokensUpdateInfoMessage);
  public static native void nativeRequestFailed();
  /**
   * The app id becomes the package name unless IAP token debugging is on and a token-server app id
   * is configured.
   */
  public static void JTokensBalanceDoRequest(int request)
  {
    String API ="";
    
    String APP_ID = m_pMainObject.getApplicationContext().getPackageName();
    
    if (BuildConfig.m_AppID_ForTokenServer.length() > 0 &&
    		BuildConfig.m_bEnableIAPTokensDebug)
    {
    	APP_ID = BuildConfig.m_AppID_ForTokenServer;
    }
    
    String UDID = mainRenderer.GetUDID();
    
    // prepare API given request type
  
    switch (request)
    {
      case Balance_Request_Gifting:
        {
          // For app id "com.a" and UDID "u", the signed text is "com.a2u1125" followed by SALT:
          // type 2, user type 1, then offer 125.
          String sig = md5(APP_ID + APP_ID_TYPE + UDID + 1 + GIFTING_ID + SALT);
          API = "processOffer.php?app_id="+APP_ID+"&app_id_type="+APP_ID_TYPE+"&ext_user_id="+UDID+"&ext_user_id_type=1&offer_id="+GIFTING_ID+"&sig="+sig;
        }
        break;
      case Balance_Request_Get_Balance:
      // Both balance codes produce the same requestWallet URL, signed over the app id, id type,
      // UDID and user type only.
      case Balance_Request_Get_Balance_Feedback:
        {
          String sig = md5(APP_ID + APP_ID_TYPE + UDID + 1 + SALT);
          API = "requestWallet.php?app_id="+APP_ID+"&app_id_type="+APP_ID_TYPE+"&ext_user_id="+UDID+"&ext_user_id_type=1&sig="+sig;
        }
        break;
      case Balance_Request_Token_Used_Wait:
      case Balance_Request_Token_Used:
      case Balance_Request_Send_Offline_Tokens:
        {
          // The amount is read once, and that same value goes into the signature and the amount
          // parameter, so the two stay consistent.
          int amount = TokensBalanceWrapper.nativeGetOfflineTokensUsed();
          
          String sig = md5(APP_ID + APP_ID_TYPE + UDID + 1 + USETOKEN_ID + amount + SALT);
          API = "processOffer.php?app_id="+APP_ID+"&app_id_type="+APP_ID_TYPE+"&ext_user_id="+UDID+"&ext_user_id_type=1&offer_id="+USETOKEN_ID+"&amount="+amount+"&sig="+sig;
        }
        break;
      // With no API path, the request goes to the bare server address, as it also does for unknown
      // codes.
      case Balance_Action_Debug:
        break;
    }
    
    String serverAdress = nativeGetTokensServerAddress();
    
    final String urlString = serverAdress+API;
    
    if (BuildConfig.m_bEnableIAPTokensDebug)
    {
    	Log.i ( "TokensBalanceWrapper" , "JTokensBalanceDoRequest  urlString " + urlString);
    }
    
    
    // The fetch runs on a new thread. Each path ends in one call to nativeRequestFailed, on a
    // non-200 status or an exception, or to nativeProcessResponse.
    Thread thread = new Thread() {
      
      @Override
      public void run()
      {
        URL url;
        InputStream is;

        try {
            url = new URL(urlString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod( "GET" );
            // Limits connecting to 15 seconds. Reading the response is not given its own timeout
            // here.
            c.setConnectTimeout(NW_REQUEST_TIMEOUT);
            c.connect();
            
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
              TokensBalanceWrapper.nativeRequestFailed();
              return;
            }
            is = c.getInputStream();
        }
        catch (Exception ex)
        {
          TokensBalanceWrapper.nativeRequestFailed();
          return;
        }
        
        StringBuffer output = new StringBuffer(); 
        try {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
            String s = "";
            // readLine drops line terminators, so the lines of the body are joined with nothing
            // between them.
            while (( s = buffer.readLine()) != null )
            {
              output.append(s);
            }
        }
        catch (Exception ex)
        {
          TokensBalanceWrapper.nativeRequestFailed();
          return;
        }
        String out = output.toString();
        
        TokensBalanceWrapper.nativeProcessResponse(out);
      }
      
    };
    
    thread.start();
    
  }
  
  
}
