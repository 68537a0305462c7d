/*
 * Holds the in-app purchase configuration as static state, which Setup builds once from two
 * sources: key/value entries in the iap_settings XML resource, and a copy of those entries saved
 * earlier to private storage. Setup reads both sources and compares their iap.type values, then
 * picks one dictionary for all later getSetting lookups. When the two types disagree, it keeps the
 * saved copy and flags the mismatch. The chosen dictionary then sets the store type, the
 * market-disabled flag and the system-message flag. getSetting returns null until Setup has run,
 * and CleanUp resets state so that Setup can run again.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig
{
    /**
     * The private copy also ends up named iap_settings.xml, but it holds DataOutputStream string
     * pairs, not XML.
     */
    static final String IAP_RES_PRODUCTS_FILE_NAME = "iap_products";
    static final String IAP_RES_SETTINGS_FILE_NAME = "iap_settings";
    static final String IAP_SAVED_SETTINGS_FILE = IAP_RES_SETTINGS_FILE_NAME;
    static final String IAP_PRODUCTS_FILE_EXTENSTION = "xml";
    static final String IAP_SETTINGS_FILE_EXTENSTION = "xml";
    
    private final static String TAG = "AppConfig";
    
    /**
     * Setup converts iap.type strings with valueOf, so a stored value must match a constant name
     * exactly, including case. UNDEFINED stands for a missing setting.
     */
    public enum IAPType
    {
    	UNDEFINED,
        NOOK        ,
        GOOGLE      ,
        AMAZON      ,
        BDA         ,
        TMOBILE     ,
        SAMSUNG     ,
        GAMESTICK
    }
	//controls whether market is disabled or not
	public static boolean	s_bDisableMarket		= false;
	public static boolean	s_bDevelopementBuild	= false;
	public static IAPType	s_iapType				= IAPType.UNDEFINED;
	
    private static boolean s_bDebugging             = false;
    private static boolean s_bUseSystemMsg          = true;
    
    /**
     * This table holds the entries parsed from the resource, and the next holds those read back
     * from private storage. s_bUseRes decides which one getSetting consults.
     */
    private static Hashtable<String, String> s_SettingsDictionary = new Hashtable<String, String>();
    private static Hashtable<String, String> s_PreviouslySavedSettingsDictionary = new Hashtable<String, String>();
    
    private static boolean s_bUseRes                     = true;
	/**
	 * Set by Setup when the saved store type differs from the resource's, which means the saved
	 * dictionary is the one in use.
	 */
	private static boolean s_bUpdateFromWrongStoreDetected = false;
    /**
     * Guards Setup against running twice and gates getSetting. Only CleanUp clears it.
     */
    private static boolean s_bSetupCalled = false;
    
    private static final String SETTINGS_ENTRY_TAG  = "entry";
    private static final String SETTINGS_KEY_ATT    = "key";
    private static final String SETTINGS_VALUE_ATT  = "value";
    
    public static boolean isDebugEnabled()
    {
    	return s_bDebugging;
    }
    
    public static void setDebugEnabled(boolean bEnabled)
    {
    	s_bDebugging = bEnabled;
    }
    
    static void setDevelopementMode(boolean bEnabled)
    {
    	s_bDevelopementBuild = bEnabled;
    }
    
    /**
     * Amazon always reports false, whatever use.system.alert says.
     */
    public static boolean shouldUseSystemMessage()
    {
    	if(s_iapType == IAPType.AMAZON)
    	{
    		return false;
    	}
    	
    	return s_bUseSystemMsg;
    }
    
    public static boolean updateFromWrongStoreDetedted()
    {
    	return s_bUpdateFromWrongStoreDetected;
    }
    
    /**
     * Returns null for a missing dictionary and for a missing key alike, so callers treat both as
     * an absent setting.
     */
    private static String getSetting(Hashtable<String, String> dictionary, Setting.ID id)
    {
        if(dictionary == null || !dictionary.containsKey(id.key))
        {
            return null;
        }
        else
            return dictionary.get(id.key);
    }
    
    /**
     * Before Setup this logs a warning and returns null for every id. Afterwards the resource
     * entries answer, unless Setup found a store mismatch, in which case the saved entries answer.
     */
    public static String getSetting(Setting.ID id)
    {
        if(!s_bSetupCalled)
        {
            Log.w(TAG, "Setup not called");
            return null;
        }
        else
        {
            if(s_bUseRes)
            {
                return getSetting(s_SettingsDictionary, id);
            }
            else
            {
                return getSetting(s_PreviouslySavedSettingsDictionary, id);
            }
        }
    }
    
    public static void ReadSettings(Activity activity)
    {
        // A zero identifier is treated as a missing resource. The dictionary then stays empty,
        // which Setup handles as an undefined store type.
        int resId = IAPManager.getIdentifier(IAP_RES_SETTINGS_FILE_NAME, IAP_SETTINGS_FILE_EXTENSTION);
        if(resId == 0)
        {
            Log.e(TAG, IAP_RES_SETTINGS_FILE_NAME + "." + IAP_SETTINGS_FILE_EXTENSTION + " not found");
            return;
        }
        
        XmlResourceParser settingsXML = activity.getResources().getXml(resId);
        
        // A parse or I/O error ends the loop silently. Entries collected before the error are
        // kept, and finally still closes the parser.
        try
        {
            while(true)
            {
                int event = settingsXML.next();

                if (event == XmlPullParser.END_DOCUMENT)
                    break;

                switch (event)
                {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.TEXT:
                    break;

                case XmlPullParser.START_TAG:
                    // Tag names compare without case, but the key and value attribute names below
                    // must match exactly. Other attributes are ignored.
                    if(settingsXML.getName().equalsIgnoreCase(SETTINGS_ENTRY_TAG))
                    {
                        String keyVal = null;
                        String valueVal = null;
                        
                        for (int i = 0; i < settingsXML.getAttributeCount(); i++)
                        {
                            String attrname = settingsXML.getAttributeName(i);
                            String attrvalue = settingsXML.getAttributeValue(i);                            
                            if(attrname.equals(SETTINGS_KEY_ATT))
                            {
                                keyVal = attrvalue;
                            }
                            else if(attrname.equals(SETTINGS_VALUE_ATT))
                            {
                                valueVal = attrvalue;
                            }
                        }
                        
                        // An entry lacking either attribute is dropped, and a repeated key
                        // overwrites the earlier value.
                        if(keyVal != null && valueVal != null)
                        {
                            s_SettingsDictionary.put(keyVal, valueVal);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
            }            
        }
        catch (XmlPullParserException e)
        {
        }
        catch(IOException e)
        {
        }        
        finally
        {
            settingsXML.close();
        }
    }
    
    /**
     * Writes every resource entry as a writeUTF key followed by a writeUTF value.
     * ReadPreviouslySavedSettings reads pairs in that same order. MODE_PRIVATE replaces the file
     * rather than appending to it.
     */
    public static boolean saveSettings(Activity act)
    {
        boolean bSuccess = true;
        try
        {
            DataOutputStream dos = new DataOutputStream(act.openFileOutput(IAP_RES_SETTINGS_FILE_NAME + "." + IAP_SETTINGS_FILE_EXTENSTION, Context.MODE_PRIVATE));   //store in private fs
                
                // Hashtable iteration order is unspecified. Each key is written directly before
                // its value, so the reader's pairing still holds.
                Set<String> entrySet = s_SettingsDictionary.keySet();
                for(String key : entrySet)
                {
                    dos.writeUTF(key);
                    dos.writeUTF(s_SettingsDictionary.get(key));
                }
                
                dos.close();
                
        }
        catch(IOException e)
        {
            bSuccess = false;

            if(isDebugEnabled())
            {
                Log.w(TAG, "Exception when saving settings");
                e.printStackTrace();
            }
        }
        
        return bSuccess;
    }
    
    public static void ReadPreviouslySavedSettings(Activity activity)
    {
        // try-with-resources closes the stream on every exit path. A missing file, as before any
        // saveSettings call, is caught below and leaves the saved dictionary empty.
        try(DataInputStream dis= new DataInputStream(activity.openFileInput(IAP_SAVED_SETTINGS_FILE + "." + IAP_SETTINGS_FILE_EXTENSTION)))    //read from private fs
        {
            if(isDebugEnabled())
            {
                Log.d(TAG, "Reading preaviously saved settings");
            }
            
            boolean bContinue = true;
            do
            {
                // readUTF signals end of file with EOFException rather than null, so reading stops
                // in the IOException handler. Pairs read before that point remain stored.
                String key = dis.readUTF();
                String value = dis.readUTF();
                
                bContinue = key != null && value != null;
                
                if(bContinue)
                {
                    s_PreviouslySavedSettingsDictionary.put(key, value);

                    if(isDebugEnabled())
                    {
                        Log.d(TAG, "key: " + key + " value: " + value);
                    }
                }
            }while(bContinue);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }        
    }
    
    public static void Setup(Activity activity)
    {
        // A second call only logs, and only when debugging is on. CleanUp must run first to allow
        // a rebuild.
        if(s_bSetupCalled)
        {
            if(isDebugEnabled())
            {
                Log.e(TAG, "Setup already called");
            }
        }
        else
        {
            s_bSetupCalled = true;
            
            ReadSettings(activity);
            ReadPreviouslySavedSettings(activity);
            
            boolean bUseResSettings = true;
            
            // The raw dictionary helper is used here because s_bUseRes has not been decided yet.
            String iapSettingStrInResFile = getSetting(s_SettingsDictionary, Setting.ID.IAP_TYPE);
            String iapSettingStrInLocalFile = getSetting(s_PreviouslySavedSettingsDictionary, Setting.ID.IAP_TYPE);
            
            IAPType iapSettingInResFile = iapSettingStrInResFile == null ? IAPType.UNDEFINED : IAPType.valueOf(iapSettingStrInResFile);
            IAPType iapSettingInLocalFile = iapSettingStrInLocalFile == null ? IAPType.UNDEFINED : IAPType.valueOf(iapSettingStrInLocalFile);
            
            // With no store type in the resource, the market is disabled and nothing else is read
            // or saved.
            if(iapSettingInResFile == IAPType.UNDEFINED)
            {
                Log.e(TAG, "IAP Setting not found.Use disable market setting.If your setting is set to NONE,please update the file and specify the store");
                Log.e(TAG, "IApManager - Market disabled");
                s_bDisableMarket = true;
            }
            else
            {
            
            boolean bSaveSettings = false;
            
            // If the saved type is missing or equals the resource type, the resource entries are
            // used and re-saved. For example, resource GOOGLE with saved AMAZON leaves the file
            // untouched, reads from it, and ends with s_iapType AMAZON and shouldUseSystemMessage
            // false.
            if(iapSettingInLocalFile == IAPType.UNDEFINED)
            {
                bSaveSettings = true;
            }
            else
            {
                if(iapSettingInLocalFile == iapSettingInResFile)
                {
                    bSaveSettings = true;
                }
                else
                {
                    s_bUpdateFromWrongStoreDetected = true;
                    bUseResSettings = false;
                }
            }
            
            s_bUseRes = bUseResSettings;
            if(bSaveSettings)
            {
                saveSettings(activity);
            }
            
            // From here on, values come through getSetting and so follow the dictionary chosen
            // above. A missing key leaves the current static value unchanged.
            String settingValue = getSetting(Setting.ID.IAP_TYPE);
            if(settingValue == null)
            {
                Log.w(AppConfig.class.getSimpleName(), Setting.ID.IAP_TYPE.key + " setting not found");
            }
            else
            {
                s_iapType = IAPType.valueOf(settingValue);
            }
            
            settingValue = getSetting(Setting.ID.DISABLE_MARKET);
            if(settingValue == null)
            {
                Log.w(AppConfig.class.getSimpleName(), Setting.ID.DISABLE_MARKET.key + " setting not found");
            }
            else
            {
                // Only TRUE, in any letter case, enables it; a value such as "yes" counts as
                // false.
                s_bDisableMarket = settingValue.equalsIgnoreCase("TRUE");
            }
            
            settingValue = getSetting(Setting.ID.USE_SYSTEM_MSG);
            if(settingValue == null)
            {
                Log.w(AppConfig.class.getSimpleName(), Setting.ID.USE_SYSTEM_MSG.key + " setting not found");
            }
            else
            {
                s_bUseSystemMsg = settingValue.equalsIgnoreCase("TRUE");
            }
        }
        }
    }
    
    /**
     * Only the dictionaries and setup flags return to their defaults. s_iapType, s_bDisableMarket
     * and s_bUseSystemMsg keep their values until a later Setup assigns them.
     */
    public static void CleanUp()
    {        
        s_SettingsDictionary.clear();
        s_PreviouslySavedSettingsDictionary.clear();
        
        s_bUseRes = true;
        s_bUpdateFromWrongStoreDetected = false;
        s_bSetupCalled = false;
    }
    
    /**
     * Each key matches the key attribute of an entry element; for example, ID.GOOGLE_PUBLIC_KEY
     * looks up google.public.key.
     */
    public static class Setting
    {
        public enum ID
        {
            IAP_TYPE                        ("iap.type"),
            DISABLE_MARKET                  ("disable.market"),
            USE_SYSTEM_MSG		            ("use.system.alert"),
            GOOGLE_PUBLIC_KEY               ("google.public.key"),
            SAMSUNG_GROUPID                 ("samsung.item.groupId"),
            TMOBILE_GAMEID                  ("tmobile.gameid"),
            TMOBILE_MRC_INDEX               ("tmobile.mrc.index"),
            TMOBILE_FULLGAME_INDEX          ("tmobile.fullgame.index");
            
            public String key;
            ID(String key)
            {
                this.key = key;
            }
        }
    }
}
