/*
 * Sends a signed receipt-verification GET to a tokens server and passes the reply to native code.
 * JReceiptVerifyDoRequest takes a query-string request holding offer_id, receipt and an optional
 * amount. It swaps the receipt for its SHA-256 hex, signs the fields with MD5 plus SALT, and
 * fetches the URL on a new thread. A successful body goes to nativeProcessResponse, while a
 * non-200 status or an I/O error goes to nativeRequestFailed. onCreate must run before any
 * request, because the app id is read from the stored main object.
 */
package com.zenlelor.tokens;

import android.util.Log;

import com.zenlelor.namcoworks.BuildConfig;
import com.zenlelor.namcoworks.main;
import com.zenlelor.namcoworks.mainRenderer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReceiptVerifyWrapper {
  
  /**
   * Set by onCreate and cleared by onDestroy. JReceiptVerifyDoRequest dereferences it, so a
   * request made outside that window fails.
   */
  private static main m_pMainObject = null;
  
  private static final String SALT = "SIGNATURE_SALT_PLACEHOLDER";
  private static final String APP_ID_TYPE = "2";
  private static final String SANDBOX = "false";
  
  private static final int NW_REQUEST_TIMEOUT = 15 * 1000; // 15 sec in ms
  
  public static void onCreate(main mainObject)
  {
    m_pMainObject = mainObject;
  }
  
  /**
   * Returns 32 lowercase hex characters, two per digest byte, or "" if MD5 is unavailable.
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
            // Masking turns a signed byte such as -10 (0xF6) into 246, so toHexString gives "f6"
            // and not "fffffff6". A byte of 0x0A gives "a", which the loop pads to "0a".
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
  
  ///////////////////////////////////////////////////////////////////////
  // Sends get request asynchronously
  // reply is passed to nativeProcessResponse, failures to nativeRequestFailed
  ///////////////////////////////////////////////////////////////////////
  public static native void nativeProcessResponse(String sJTokensUpdateInfoMessage);
  public static native void nativeRequestFailed();
  public static void JReceiptVerifyDoRequest(String request)
  {
    
    String APP_ID = m_pMainObject.getApplicationContext().getPackageName();
    
    // The configured token-server app id replaces the package name only when it is non-empty and
    // IAP token debugging is on.
    if (BuildConfig.m_AppID_ForTokenServer.length() > 0 &&
    		BuildConfig.m_bEnableIAPTokensDebug)
    {
    	APP_ID = BuildConfig.m_AppID_ForTokenServer;
    }
    
    String UDID = mainRenderer.GetUDID();
    
    String API ="";
    
    // parse request for offer_id, receipt(, amount)
    int key_pos = 0;
    int equals_pos = 0;
    int ampesand_pos = 0;
    String key_string = "offer_id";
    
    // offer_id must be followed by '&'. For "offer_id=12&receipt=xyz&amount=3" the value between
    // '=' and '&' is "12".
    key_pos = request.indexOf(key_string);
    equals_pos = request.indexOf('=', key_pos);
    ampesand_pos = request.indexOf('&', key_pos);
    int offer_id = Integer.valueOf(request.substring(equals_pos+1, ampesand_pos));

    // retrieve receipt
    key_string = "receipt";
    
    key_pos = request.indexOf(key_string);
    equals_pos = request.indexOf('=', key_pos);
    ampesand_pos = request.indexOf('&', key_pos);
    String receipt="";
    int amount = 0;
    // If receipt is the last key, it runs to the end of the string. Otherwise amount is read from
    // after its '=' to the end, so amount has to be the final key.
    if (ampesand_pos == -1)
    {
      receipt = request.substring(equals_pos + 1); 
    }
    else 
    {
      receipt = request.substring(equals_pos + 1, ampesand_pos);  
      
      //retrieve amount
      key_string = "amount";
      key_pos = request.indexOf(key_string);
      equals_pos = request.indexOf('=', key_pos);
      amount = Integer.valueOf(request.substring(equals_pos + 1));
    }
    
    
    String hashedReceipt = null;
    if (receipt != null && receipt.length() > 0)
    {
      byte[] hash = getHash(receipt);    
      hashedReceipt = bin2hex(hash);
    }
    
    if (hashedReceipt != null)
    {
      // Every occurrence of the raw receipt text in the request is replaced. The query sent
      // therefore carries the 64-character hash in place of the receipt.
      request = request.replace(receipt, hashedReceipt);
      receipt = hashedReceipt;
    }

    // An amount of 0, explicit or absent, leaves amount out of the signature. The URL still
    // carries the request string exactly as rewritten above.
    if (amount == 0)
    {
      // The literal 1 is the ext_user_id_type and is concatenated as "1". For app id "com.a", UDID
      // "u" and offer 12, the signed text starts "com.a2u112", followed by the hash, "false" and
      // SALT.
      String sig = md5(APP_ID + APP_ID_TYPE + UDID  + 1 + offer_id + receipt + SANDBOX + SALT);
      API = "processOffer.php?app_id="+APP_ID+"&app_id_type="+APP_ID_TYPE+"&ext_user_id="+UDID+"&ext_user_id_type=1&"+ request +"&sandbox="+SANDBOX+"&sig="+sig;  
    }
    else 
    {
      String sig = md5(APP_ID + APP_ID_TYPE + UDID  + 1 + offer_id + receipt + amount + SANDBOX + SALT);
      API = "processOffer.php?app_id="+APP_ID+"&app_id_type="+APP_ID_TYPE+"&ext_user_id="+UDID+"&ext_user_id_type=1&"+ request +"&sandbox="+SANDBOX+"&sig="+sig;
    }

    // The server base address comes from the native side through TokensBalanceWrapper, and API is
    // appended to it without a separator.
    String serverAdress = TokensBalanceWrapper.nativeGetTokensServerAddress();
    
    final String urlString = serverAdress+API;
    
    if (BuildConfig.m_bEnableIAPTokensDebug)
    {
    	Log.i ( "ReceiptVerifyWrapper" , "JReceiptVerifyDoRequest  urlString  " + urlString);
    }
    
    // The network work runs off the caller's thread. Each path ends in a single call to either
    // nativeProcessResponse or nativeRequestFailed.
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
            // Only the connect phase is capped at 15 seconds. Reading the body uses the
            // connection's default timeout.
            c.setConnectTimeout(NW_REQUEST_TIMEOUT);
            c.connect();
            
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
              ReceiptVerifyWrapper.nativeRequestFailed();
              return;
            }
            is = c.getInputStream();
        }
        catch (Exception ex)
        {
          ReceiptVerifyWrapper.nativeRequestFailed();
          return;
        }
        
        StringBuffer output = new StringBuffer(); 
        try {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
            String s = "";
            // readLine strips line terminators, so a multi-line body reaches native code as one
            // joined line.
            while (( s = buffer.readLine()) != null )
            {
              output.append(s);
            }
        }
        catch (Exception ex)
        {
          ReceiptVerifyWrapper.nativeRequestFailed();
          return;
        }
        String out = output.toString();
          
        ReceiptVerifyWrapper.nativeProcessResponse(out);
      }
      
    };
    
    thread.start();
    
  }
  
  /**
   * Hashes the platform-default encoding of the string into 32 SHA-256 bytes.
   */
  private static byte[] getHash(String password) {
    MessageDigest digest = null;
    try {
       digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
       e.printStackTrace();
    }
    digest.reset();
    return digest.digest(password.getBytes());
 }
  
  private static String bin2hex(byte[] data) {
    // BigInteger with signum 1 keeps the value positive, and the width of data.length*2 (64 here)
    // zero-pads it. Leading zero bytes therefore survive, and the output is uppercase, unlike
    // md5's lowercase.
    String result = String.format("%0"+ (data.length*2) + "X", new BigInteger(1,data));
    return result;
 }
  

}
