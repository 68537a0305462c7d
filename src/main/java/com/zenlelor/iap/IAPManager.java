/*
 * Static facade that sends in-app purchase calls to one store backend, chosen by
 * AppConfig.s_iapType, unless AppConfig.s_bDisableMarket is set. onCreate must come first, because
 * nearly every method uses mainActivity. Init then loads PRODUCTS (from the iap_products XML
 * resource, or from a serialized cache file), creates the backend, asks it for product info and
 * restores purchases. The lifecycle methods forward to that backend. Results come back through the
 * static callbacks (PurchaseResponse, setIAPList and others), which may show an AlertDialog on the
 * UI thread and pass the data on to the single ResponseDelegate. onDestroy clears the shared
 * static state so that Init can run again.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenlelor.iap.AppConfig.Setting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IAPManager 
{
	private static final String DEBUG_TAG = "IAPManager";
	private static final String libVersion = "1.0.21";

	// Purchase response codes
	public static final int CBPURCHASE_USERCANCELLED 		= 0;
	/**
	 * State codes handed to PurchaseResponse: only PURCHASED gets a success dialog, and FAILED,
	 * NO_ACCOUNT_SET and NOT_BOUGHT get a failure dialog; every other code reaches the delegate
	 * with no dialog.
	 */
	public static final int CBPURCHASE_FAILED 				= 1;
	public static final int CBPURCHASE_PURCHASED			= 2;
	public static final int CBPURCHASE_REFUNDED 			= 3;
	public static final int CBPURCHASE_MRC_DEMO 			= 4;
	public static final int CBPURCHASE_NO_ACCOUNT_SET		= 5;
	public static final int CBPURCHASE_NOT_BOUGHT			= 6;
	/**
	 * Element and attribute names read by InitProductList; the tag is matched ignoring case,
	 * attribute names are matched exactly, and type must be "maintained" or "nonmaintained".
	 */
	private static final String PRODUCTS_XML_PRODUCT_TAG = "product";
	private static final String PRODUCTS_XML_ID_ATTR = "id";
	private static final String PRODUCTS_XML_TYPE_ATTR = "type";
	private static final String PRODUCTS_XML_LOCAL_ID_ATTR = "localId";
	/**
	 * Stores the versionCode saved by onRestoreSucceded; restorePurchaseData forces a server
	 * restore when it is absent (read as 0) or differs from the installed versionCode.
	 */
	public static final String SP_KEY_VERSION_CODE = "namco_iap_version_code";
    

    /**
     * Returns the live list itself, so a caller that edits it changes what every lookup and
     * getIAPList see.
     */
    public static ArrayList<IAPProductData> getProducts() {
		return PRODUCTS;
	}

	public static String getLibVersion() {
		return libVersion;
	}


	/**
	 * Used only for the SAMSUNG backend: FORCED_BY_USER comes from RestorePurchases, FORCED_BY_LIB
	 * when the version check demands a refresh, and LOCAL otherwise.
	 */
	enum RestoreRequestType { FORCED_BY_USER, FORCED_BY_LIB, LOCAL};
    
    
     // Products read from iap_products.xml
	private static ArrayList<IAPProductData> PRODUCTS = new ArrayList<IAPProductData>();
	
	/**
	 * Set by onCreate and stays null until then; preferences, resources, connectivity and dialogs
	 * are all reached through it.
	 */
	static Activity mainActivity;

    
    // Google
    private static GoogleIAPActivity s_GoogleIAPActivity = null;
    
    //AMAZON
    private static AmazonIAPActivity s_AmazonIAPActivity = null;
    
    //TMOBILE
    private static TMobileIAPActivity s_TmobileIAPActivity = null;
    //SAMSUNG
    private static SamsungIAPActivity s_SamsungIAPActivity = null;
    //GAMESTICK
    private static GamestickIAPActivity s_GamestickIAPActivity = null;
    
    /**
     * Makes Init run once; it is set before any setup work and reset only by onDestroy.
     */
    public static boolean s_bInitialised = false;
    
    /**
     * Read only in onResume: while it is true and the backend is TMOBILE, each resume re-checks
     * product states.
     */
    public static boolean s_bRestoreCalled = false;
    //TMOBILE
    public static boolean s_bTMobileStartGameUpdate = false;
    
    /**
     * Set by RequestProduct and cleared by PurchaseResponse or by the offline path;
     * PurchaseResponse shows dialogs only while it is non-null, so responses with no pending
     * request stay silent.
     */
    private static String s_lastProductId = null; //not null when last call is "RequestProduct"
    

    /*
     * 
     * Data of a single product.
     * 
     */    
	public static class IAPProductData implements Serializable
	{
		/**
		 * Instances are written with Java serialization to the product cache; changing the fields
		 * or this value can make an existing cache unreadable, and InitProductList catches that as
		 * an IOException.
		 */
		private static final long serialVersionUID = 1L;
		public String id;
		/**
		 * Text after the last '.', e.g. "com.game.coins100" gives "coins100"; an id with no dot
		 * gives lastIndexOf -1, so substring(0) returns the whole id.
		 */
		public String reduced_id;
		public String title;
		public String description;
		public String price;
		/**
		 * True when the XML type attribute is "maintained"; "nonmaintained" gives false.
		 */
		public boolean isMaintained;
		/**
		 * Private, so outside code reaches it only through getProductBylocalId, getLocalIdbyId and
		 * getIAPLocalIds.
		 */
		private String localId;

		IAPProductData(String id, String localId, String title,
				String description, String price, boolean isMaintained) {
			this.id = id;
			// Asserts run only when assertions are enabled; a null id fails anyway at the
			// lastIndexOf call on the next line with a NullPointerException.
			assert id != null;
			this.reduced_id = id.substring(id.lastIndexOf(".") + 1);
			this.title = title;
			this.description = description;
			this.price = price;
			this.isMaintained = isMaintained;
			assert localId != null;
			this.localId = localId;
		}
		
		/**
		 * Used by the XML parser, so title, description and price stay null until something else
		 * fills them.
		 */
		IAPProductData(String id, String localId, boolean isMaintained) {
			this(id, localId, null, null, null, isMaintained);
		}
	};

	/**
	 * Lower-cases both sides and returns the first match, or null when none matches; id must not
	 * be null.
	 */
	public static IAPProductData getProductById(String id) {
		if (PRODUCTS != null)
			for (int i = 0; i < PRODUCTS.size(); i++)
				if (PRODUCTS.get(i).id.toLowerCase().equals(id.toLowerCase()))
					return PRODUCTS.get(i);
				else {}
		else
			if (AppConfig.isDebugEnabled()) Log.w(DEBUG_TAG, "Product list is null");
		return null;
	}
	
   /**
    * Compares with equalsIgnoreCase and returns the first match; a null argument or no match gives
    * null after logging.
    */
   public static IAPProductData getProductBylocalId(String localId){
	    if (localId != null) {
	    	
			if(AppConfig.isDebugEnabled()) Log.d(DEBUG_TAG, "Geting product for "+localId);
			if (PRODUCTS != null) {
				for (int i = 0; i < PRODUCTS.size(); i++){
					if ( PRODUCTS.get(i).localId == null ) 
						Log.e(DEBUG_TAG, "Iap products are not configured correctly.Please add localid");
					if (PRODUCTS.get(i).localId.equalsIgnoreCase(localId))
						return PRODUCTS.get(i);
				}
				if(AppConfig.isDebugEnabled()) Log.w(DEBUG_TAG, "No product found for "+localId);
			}
			else
				if (AppConfig.isDebugEnabled()) Log.w(DEBUG_TAG, "Product list is null");
		}
		else
			Log.e(DEBUG_TAG, "getProductBylocalId - localId must not be null");
		return null;
	}
  
   /**
    * Precondition: productId must be in PRODUCTS, because the lookup result is dereferenced
    * directly.
    */
   public static String getLocalIdbyId(String productId){
	   return getProductById(productId).localId;
   }
   /**
    * Precondition: localId must match a product; the lookup runs twice, and only the first result
    * is checked, which only produces a log line.
    */
   public static String getIdbyLocalId(String localId){
	   if(getProductBylocalId(localId) == null)
		   if(AppConfig.isDebugEnabled()) Log.w(DEBUG_TAG, "No id found for "+localId);
	   return getProductBylocalId(localId).id;
   }
   
 
   

	public static boolean isDevelopementBuild() {
		return AppConfig.s_bDevelopementBuild;
	}

	/**
	 * Tries WIFI first and then MOBILE, and returns true as soon as one of them is connected or
	 * connecting. An exception in either check, such as getNetworkInfo returning null for a radio
	 * the device lacks, is caught and counts as "not connected" for that type. Only when both
	 * checks fail does it return false.
	 */
	public static boolean isConnected() {
        ConnectivityManager connec = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean bAccess = true;
        try
        {
	        bAccess = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	        if ( bAccess )
	            return bAccess ;
        }
        catch(Exception e){
    		if(AppConfig.isDebugEnabled())  e.printStackTrace();
        }
        try
        {
	        bAccess = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
	        if ( bAccess )
	            return bAccess ;
        }
        catch(Exception e){
    		if(AppConfig.isDebugEnabled())  e.printStackTrace();
        }
        bAccess = false;
        return bAccess;
	}

	
	/**
	 * Must run before Init and before any call that touches mainActivity.
	 */
	public static void onCreate(Activity act) {
		if(AppConfig.isDebugEnabled()) Log.d(DEBUG_TAG, "onCreate()");
        
    	mainActivity = act;
	}

	
	public static void setDebugEnabled(boolean en) {
		AppConfig.setDebugEnabled(en);
	}

	
	/**
	 * Order matters: development mode is set before InitProductData, and the market flag is
	 * checked only after it, because loading products can disable the market. A second call
	 * returns at once even if the first one threw partway.
	 */
	public static  void Init(boolean developementBuild)
	{
		if (s_bInitialised)
		{
			if(AppConfig.isDebugEnabled()) Log.d(DEBUG_TAG, "IapManager already initialised");
			return ;
		}
		s_bInitialised = true;

		// Set dev mode
		AppConfig.setDevelopementMode(developementBuild);

		// Init Product Data
    	InitProductData();
    	if(AppConfig.isDebugEnabled()) Log.d(DEBUG_TAG, "Init()");

		if(AppConfig.s_bDisableMarket == false) {
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
        		s_GoogleIAPActivity = new GoogleIAPActivity();
        		if(s_GoogleIAPActivity != null) {
        			s_GoogleIAPActivity.Initialize(mainActivity);
        		}
        		if(s_GoogleIAPActivity != null)
        			s_GoogleIAPActivity.RegisterObserver();
        	} else
        		if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
            		s_AmazonIAPActivity = new AmazonIAPActivity(mainActivity);
            		// Register Observer
            		if(s_AmazonIAPActivity != null)
            			s_AmazonIAPActivity.RegisterObserver();
            	} else
            		if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
                		s_TmobileIAPActivity = new TMobileIAPActivity();
                		if(s_TmobileIAPActivity != null)
                			s_TmobileIAPActivity.Initialize(mainActivity);
                	} else
                		if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
                    		s_SamsungIAPActivity = new SamsungIAPActivity();
                    		if(s_SamsungIAPActivity != null)
                    			s_SamsungIAPActivity.Initialize(mainActivity);
                    	} else
                    		if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) {
                        		s_GamestickIAPActivity = new GamestickIAPActivity();
                        		if(s_GamestickIAPActivity != null)
                        			s_GamestickIAPActivity.Initialize(mainActivity);
                        	}
				
				// Both calls use the backend created just above, so they must stay after the
				// backend selection.
				initProductInfos();
				restorePurchaseData();
		}
	}

	
	/**
	 * Re-registers the observer that onStop removed (GOOGLE, AMAZON); the TMOBILE backend receives
	 * the layout; the other types do nothing here.
	 */
	public static void onStart(RelativeLayout rl)
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "onStart()");
		
		if(AppConfig.s_bDisableMarket == false) {
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
	    		if(s_GoogleIAPActivity != null)
	    			s_GoogleIAPActivity.RegisterObserver();
	    	} else
	    		if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
	    			if(s_AmazonIAPActivity != null)
	    				s_AmazonIAPActivity.RegisterObserver();
	    		} else
	    			if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
	    				if(s_TmobileIAPActivity != null)
	    					s_TmobileIAPActivity.setMainLayout(rl);
	    			}
		}
	}

	
	public static void onStop()
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "onStop()");

		if(AppConfig.s_bDisableMarket == false) {
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
	    		if(s_GoogleIAPActivity != null)
	    			s_GoogleIAPActivity.UnregisterObserver();
	    	} else
	    		if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
	    			if(s_AmazonIAPActivity != null)
	    				s_AmazonIAPActivity.UnregisterObserver();
	    		}
		}
	}

	
	/**
	 * Only logs; no backend is told about the pause.
	 */
	public static void onPause()
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "onPause()");
		
	}

	
	/**
	 * For TMOBILE, re-checks product states only after a restore has been flagged; for SAMSUNG, it
	 * forwards the resume.
	 */
	public static void onResume()
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "onResume()");

		if(AppConfig.s_bDisableMarket == false) {
			if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE
					&& s_bRestoreCalled
					&& s_TmobileIAPActivity != null)
				s_TmobileIAPActivity.checkProductsState();
			if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG 
					&& s_SamsungIAPActivity != null)
				s_SamsungIAPActivity.onResume();
		}
	}

	
	/**
	 * Runs even when the market is disabled. GOOGLE and GAMESTICK are cleaned up but keep their
	 * references, which the next Init replaces; AMAZON and TMOBILE are simply dropped, and SAMSUNG
	 * is cleaned up and then dropped.
	 */
	public static void onDestroy()
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "onDestroy()");

		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
			if(s_GoogleIAPActivity != null) {
				s_GoogleIAPActivity.CleanUp();
			}
		} else
			if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
				s_AmazonIAPActivity = null;
			} else
				if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
					s_TmobileIAPActivity = null;
				} else
					if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
						if(s_SamsungIAPActivity != null)
						s_SamsungIAPActivity.Cleanup();
						s_SamsungIAPActivity = null;
					} else
						if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK && s_GamestickIAPActivity != null) {
							s_GamestickIAPActivity.CleanUp();
						}
		
		// Clean All
        AppConfig.CleanUp();
        // Needed because InitProductList appends without clearing first, so a later Init would
        // otherwise duplicate every product.
        PRODUCTS.clear();
        s_bTMobileStartGameUpdate = false;
        s_lastProductId = null;
        s_bInitialised = false;
	}

	
	
	
	
	/**
	 * Decides whether the restore must go to the server and hands that choice to the backend.
	 * Examples: saved 0 (first run) forces a server restore; saved 41 with installed 42 forces
	 * one; equal values do not. Only GOOGLE (when billing is supported) and SAMSUNG receive the
	 * decision; TMOBILE, AMAZON and GAMESTICK start their own flow regardless.
	 */
	private static void restorePurchaseData()
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "restorePurchaseData()");

		if(AppConfig.s_bDisableMarket == true) {
			if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "IAP Disabled");
			return;
		}
    	SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);

    	// Restore Purchases
    	boolean should_force = false;
		int lastSavedVerson = prefs.getInt(SP_KEY_VERSION_CODE, 0);
		PackageInfo packageInfo = null;
		try {
			packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing PackageInfo also forces the server restore, since the version cannot be
		// compared.
		if ( packageInfo == null || lastSavedVerson == 0 || packageInfo.versionCode != lastSavedVerson ) {
			if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "IAP Restore Data.Version code change detected.Forcing server request");
			should_force = true;
		}
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
    		if(s_GoogleIAPActivity != null
    				&& s_GoogleIAPActivity.m_bBillingSupported == true) {
    			s_GoogleIAPActivity.restoreDatabase(should_force);
    		}
    	} else
    		if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
    			if(s_TmobileIAPActivity != null) {
    				if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "tmobileIAPActivity.startMrcScreen();");
    				s_TmobileIAPActivity.startMrcScreen();// Check MRC first
    			}
    		} else
    			if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
    				s_AmazonIAPActivity.InitiateGetUserIdRequest();
    			} else
    				if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
    					if (should_force)
    						s_SamsungIAPActivity.restoreDatabase(RestoreRequestType.FORCED_BY_LIB);
    					else
    						s_SamsungIAPActivity.restoreDatabase(RestoreRequestType.LOCAL);
    				} else
    				if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) {
        					if(s_GamestickIAPActivity != null) {
        						s_GamestickIAPActivity.restoreDatabase();
        					} 
    				}
	}

	
	/**
	 * Index i of the result matches PRODUCTS index i, which is what RequestProduct(int) expects;
	 * an empty list gives an empty array.
	 */
	public static String[] getIAPList()
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "getIAPList()");

        String[] IAPListIDs = new String[PRODUCTS.size()];
        for(int i = 0; i < PRODUCTS.size(); i++) {
        	IAPProductData prod = PRODUCTS.get(i);
        	IAPListIDs[i] = new String(prod.id);
        }
        	
        return IAPListIDs;
	}

	/**
	 * Stops at the first product without a localId and returns null instead of a partly filled
	 * array.
	 */
	public static String[] getIAPLocalIds()
	{
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "getIAPLocalIds()");
		String[] IAPListIDs = new String[PRODUCTS.size()];
		boolean success = true;
		for(int i = 0; i < PRODUCTS.size(); i++) {
			IAPProductData prod = PRODUCTS.get(i);
			if(prod.localId != null) {
				IAPListIDs[i] = new String(prod.localId);
			} else {
				success = false;
				if(AppConfig.isDebugEnabled())  Log.w(DEBUG_TAG, "IAP Local IDS not configured propperly");
				break;
			}
			
		}

		if(!success)
			IAPListIDs = null;
		
		return IAPListIDs;
	}
    /**
     * Integer.parseInt throws NumberFormatException when the setting is not a whole number;
     * InitProductData parses the same three settings during Init.
     */
    public static int getTMobileGameId() {
    	return Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_GAMEID));
    }
    public static int getMRCIAPIndex() {
    	return Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_MRC_INDEX));
    }
    public static int getFullGameIAPIndex() {
    	return Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_FULLGAME_INDEX));
    }
    
    // Restore all products
	public static void RestorePurchases() {
		// User-triggered restore: GOOGLE always forces a server restore, SAMSUNG receives
		// FORCED_BY_USER, and the other backends re-check state or reload.
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "RestorePurchases()");
		if(AppConfig.s_bDisableMarket == false) {
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
	    		if(s_GoogleIAPActivity != null && s_GoogleIAPActivity.m_bBillingSupported == true) {
	    			s_GoogleIAPActivity.restoreDatabase(true);
	    		}
	    	} else
	    		if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
	    			s_AmazonIAPActivity.checkProductsState();
	    		} else
	    			if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
	    				s_TmobileIAPActivity.checkProductsState();
	    			} else
	    				if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
	    					s_SamsungIAPActivity.restoreDatabase(RestoreRequestType.FORCED_BY_USER);
	    				} else
        					if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) {
            					if(s_GamestickIAPActivity != null) {
            						s_GamestickIAPActivity.restoreDatabase();
            					} 
	    					} 
		}
	}
	
	/**
	 * Separate ifs, not a chain; the GOOGLE type gets no call here, because its product info is
	 * requested by initProductInfos during Init.
	 */
	public static void GetPricingInfo() {
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "GetPricingInfo()");
		if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
			s_AmazonIAPActivity.getPricingInfo();
		}
		if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
			s_TmobileIAPActivity.getPricingInfo();
		} 
		if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
			s_SamsungIAPActivity.getPricingInfo();
		}
		if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) {
			s_GamestickIAPActivity.GetPricingInfo();
		} 
	}
    public static void GetAllTMobileInfo() {
    	if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
    		s_TmobileIAPActivity.getAllTMobileInfo();
    	} 
    }
    public static void GetTMobileGameDescription() {
    	if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
    		s_TmobileIAPActivity.getGameDescription();
    	} 
    }
    
    /**
     * The id is recorded before the connectivity check so that PurchaseResponse knows a request is
     * pending when the store answers.
     */
    public static void RequestProduct(String productId)
    {
    	if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "RequestProduct() : productId = " + productId);
    	
    	if(AppConfig.s_bDisableMarket == false) {
    		s_lastProductId = new String(productId);
            // When offline, the delegate gets CBPURCHASE_FAILED and a network error is raised. No
            // store call is made, so no store response is pending.
            if(!isConnected())
            {
            	// The delegate is called directly instead of through PurchaseResponse, so the
            	// purchase-failed dialog is not shown; callIAPWithNetworkError shows the network
            	// dialog instead.
            	s_lastProductId = null;
            	// Report the failure
                if(responseDelegate != null )
                    responseDelegate.PurchaseResponse(productId, CBPURCHASE_FAILED);
                callIAPWithNetworkError();
            }
            else
            {
		    	// Google
				if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
			    	s_GoogleIAPActivity.MakeRequestPurchase(productId, null);
			    } else
			    	// Amazon
			    	if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
			    		s_AmazonIAPActivity.MakeRequestPurchase(productId);
			    	} else
			    		// TMOBILE
			    		if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
							s_TmobileIAPActivity.MakeRequestPurchase(productId);
			    		} else
			    			if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
			    				s_SamsungIAPActivity.makeRequestPurchase(productId);
			    			} else
			    			if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) {
			    				s_GamestickIAPActivity.MakeRequestPurchase(productId);
			    			}
            }
    	}
    }

    /**
     * The index must be within PRODUCTS, the same order getIAPList reports, or ArrayList.get
     * throws IndexOutOfBoundsException.
     */
    public static void RequestProduct(int productIdIndex)
    {
    	if(AppConfig.s_bDisableMarket == true) {
    		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "Market Disabled");
    	} else {
    		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "RequestProduct() productIdIndex = " + productIdIndex);
    		String productId = new String(PRODUCTS.get(productIdIndex).id);
    		RequestProduct(productId);
    	}
    }

    // Google
    public static String GetProductOrderId(String product) {
    	// Returns null unless the market is enabled and the type is GOOGLE.
    	if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "GetProductOrderId()");
    	if((AppConfig.s_bDisableMarket == false) && (AppConfig.s_iapType == AppConfig.IAPType.GOOGLE))
    		return s_GoogleIAPActivity.getOrderId(product);
    	
    	return null;
    }
    
    //TMOBILE
    public static boolean TMobileStartGameUpdate() {
    	// Returns true when there is no TMOBILE backend, when the MRC index setting is -1, or when
    	// the flag is already set; otherwise false.
    	if(s_TmobileIAPActivity == null
    			|| getMRCIAPIndex() == -1
    			|| s_bTMobileStartGameUpdate == true) 
    		return true;
    	return false;
    }
 
    
    // Internal Functions
    
    
    private static void InitProductData()
    {
    	// AppConfig.Setup runs first, before any setting or s_iapType is read below. After loading
    	// the products, the list and the three parsed settings are pushed to the delegate through
    	// setIAPList, so a delegate set after Init never receives them.
    	AppConfig.Setup(mainActivity);

    	if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "InitProductData()");

        //Init Products
        InitProductList();
		for(int i = 0; i < PRODUCTS.size(); i++)
		        Log.d(DEBUG_TAG, "PRODUCTS["+i+"]=" + PRODUCTS.get(i).id);
		Log.d(DEBUG_TAG, "GAME_ID="+Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_GAMEID)));
		Log.d(DEBUG_TAG, "MRC_INDEX="+Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_MRC_INDEX)));
		Log.d(DEBUG_TAG, "FULL_INDEX="+Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_FULLGAME_INDEX)));
		Log.d(DEBUG_TAG, "DEVELOPEMENT="+AppConfig.s_bDevelopementBuild);
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
			Log.d(DEBUG_TAG, "BUILD TYPE GOOGLE");
		} else
			if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
				Log.d(DEBUG_TAG, "BUILD TYPE AMAZON");
			} else
				if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE) {
					Log.d(DEBUG_TAG, "BUILD TYPE TMOBILE");
				} else
					if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
						Log.d(DEBUG_TAG, "BUILD TYPE SAMSUNG");
					}
					else
						if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) {
							Log.d(DEBUG_TAG, "BUILD TYPE GAMESTICK");
						}
		// Set products list
		setIAPList(getIAPList(),    PRODUCTS.size(), 
								Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_GAMEID)),
								Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_MRC_INDEX)),
						        Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_FULLGAME_INDEX)));
    }

	/**
	 * Fills PRODUCTS from one of two sources. When AppConfig.updateFromWrongStoreDetedted() is
	 * true, it reads the private cache file, whose content is a Java-serialized int count followed
	 * by that many IAPProductData objects. Otherwise it parses the XML resource and then rewrites
	 * the cache from the result.
	 */
	private static void InitProductList()
	{
    	if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "InitProductList()");

        int resId;
        if (AppConfig.updateFromWrongStoreDetedted()) {
	        ObjectInputStream ois = null;
	        try {
				ois = new ObjectInputStream(mainActivity.openFileInput("iap_products.xml"));
			} catch (Exception e) {
	    		if(AppConfig.isDebugEnabled())  e.printStackTrace();
			}
			if ( ois != null ) {
		        try {
		            int size = ois.readInt();
		            // A ClassNotFoundException skips only that entry, while an IOException ends
		            // the read and keeps the products loaded so far.
		            for(int i = 0; i < size; i++) {
		            	IAPProductData prod;
		            	try {
		            		prod = (IAPProductData)ois.readObject();	  
		            		PRODUCTS.add(prod);
		            	} catch (ClassNotFoundException e) {
					 		if(AppConfig.isDebugEnabled())  e.printStackTrace();
				 		}
		            }
		            ois.close();
		         } catch (IOException e) {
			 		if(AppConfig.isDebugEnabled())  e.printStackTrace();
		         }
			}
			else {
				// Without a readable cache, the market is disabled, so Init skips the backend
				// setup entirely.
				PRODUCTS.clear();
				AppConfig.s_bDisableMarket = true;
			}
		} else {
			//read XML from Resources
	    	try
	    	{
	    	    // Resources.getIdentifier returns 0 for a missing resource; returning here leaves
	    	    // PRODUCTS empty and writes no cache.
	    	    resId = getIdentifier("iap_products", "xml");
	        	if (resId == 0)
	        	{
	               	Log.e(DEBUG_TAG, "iap_products.xml not found");
	        	    return ;
	        	}
	    		XmlResourceParser managerDataXML = mainActivity.getResources().getXml(resId);
				while(true)
				{
					// Only START_TAG events do any work; the other branches exist just to skip
					// their event types.
					int eventType = managerDataXML.next();

					if (eventType == XmlPullParser.END_DOCUMENT) {
						break;
					}
					if (eventType == XmlPullParser.START_DOCUMENT) {
						// EMPTY
					} else if (eventType == XmlPullParser.TEXT) {
						// EMPTY
					} else if (eventType == XmlPullParser.START_TAG) {
						String NodeValue = managerDataXML.getName();
						if ( NodeValue.equalsIgnoreCase(PRODUCTS_XML_PRODUCT_TAG) ) {
							String id = null;
							String type = null;
							String localId = null;
							for ( int q=0; q<managerDataXML.getAttributeCount(); ++q) {
								String attrname = managerDataXML.getAttributeName(q);
								String attrvalue = managerDataXML.getAttributeValue(q);
								if ( attrname.equals(PRODUCTS_XML_ID_ATTR) )
									id = attrvalue;
								else if ( attrname.equals(PRODUCTS_XML_TYPE_ATTR) ) {
									// Any other type value leaves type null. With assertions off,
									// type.equals then throws a NullPointerException, which the
									// parser and IO catches below do not handle, so it propagates
									// out of Init.
									if ( attrvalue.equals("nonmaintained") || attrvalue.equals("maintained") )
										type = attrvalue;
								}
								else if ( attrname.equals(PRODUCTS_XML_LOCAL_ID_ATTR) )
									localId = attrvalue;
							}
							assert(id != null);
							assert(type != null);
							assert(localId != null);
							IAPProductData product = new IAPProductData(id,localId,type.equals("maintained"));
							PRODUCTS.add(product);
						}		
					} else if (eventType == XmlPullParser.END_TAG) {
						// EMPTY
					}
				}
	    	}
	        catch (XmlPullParserException e) { }
	        catch (IOException e) { }
	    	// Runs after parsing even if a parser exception ended it early, so the cache holds
	    	// whatever was parsed. The cache branch later reads the entries back in the same
	    	// order.
	    	ObjectOutputStream oos = null;
	    	try {
				oos = new ObjectOutputStream(mainActivity.openFileOutput("iap_products.xml", Context.MODE_PRIVATE));
			} catch (Exception e) {
	    		if(AppConfig.isDebugEnabled())  e.printStackTrace();
			}
			if ( oos != null ) {
				try {
					oos.writeInt(PRODUCTS.size());
					for (int i=0; i < PRODUCTS.size(); ++i) {
						if (PRODUCTS.get(i) != null)
	            			oos.writeObject(PRODUCTS.get(i));
					}
				} catch (IOException e) {
		    		if(AppConfig.isDebugEnabled())  e.printStackTrace();
				}
				try {
					oos.close();
				} catch (IOException e) {
		    		if(AppConfig.isDebugEnabled())  e.printStackTrace();
				}
			} 
		}
	}

	
	/**
	 * Asks the backend chosen in Init to fetch its product details; TMOBILE has no branch here, so
	 * its pricing comes only through GetPricingInfo.
	 */
	private static void initProductInfos()
	{
    	if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "InitProductInfos()");

    	// Google
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE) {
	    	if(s_GoogleIAPActivity != null) {
	    		s_GoogleIAPActivity.initProductInfos();
	    	}
	    } else
	    	// Amazon
	    	if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON) {
	    		if(s_AmazonIAPActivity != null)
	    			s_AmazonIAPActivity.initProductInfos();
	    	} else
	    		// SAMSUNG
	    		if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
					s_SamsungIAPActivity.initProductInfos();
	    		} else	    		
	    			if(AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK)
	    				s_GamestickIAPActivity.InitProductInfos();
	}

	
	// Callbacks
	
	// Product List
	public static void setIAPList(String[] IAPListIDs, int IAPListLen, int tmobileGameId, int tmobileMRCIndex, int tmobileFullGameIndex) {
		// Like the other callbacks below, this only relays to the delegate; with no delegate set,
		// the data is dropped, not queued.
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "setIAPList()");

		if (responseDelegate != null){
			responseDelegate.setIAPList(IAPListIDs, IAPListLen, tmobileGameId, tmobileMRCIndex, 
					tmobileFullGameIndex);
		}
	}

	// Internet Error
	public static void callIAPWithNetworkError() {
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "callIAPWithNetworkError()");

    	// The dialog is shown first (only when system messages are enabled), and then the delegate
    	// is notified.
    	showMessage("NETWORK_ERROR_TITLE", "NETWORK_ERROR_CONTENT", "BUTTON_OK");
		if (responseDelegate != null) {
			responseDelegate.callIAPWithNetworkError();
		}
	}

	
	public static void setIAPPricesAndApplicationDesc(String[] IAPPriceLabel, String applicationDesc) {
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "setIAPPricesAndApplicationDesc()");
		if(responseDelegate != null) {
			responseDelegate.setIAPPricesAndApplicationDesc(IAPPriceLabel, applicationDesc);
		}
	}

	
	public static void setAllIAPProductDetails(String[] ids,String[] localIds,String[] prices,String[] titles,String[] descriptions,String currencyUnit,String appDesc) {
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "setAllIAPProductDetails()");
		if (responseDelegate != null) {
			responseDelegate.setAllIAPProductDetails(ids,localIds,prices,titles,descriptions,currencyUnit,appDesc);
		} else if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "setAllIAPProductDetails() - response delegate");
	}

	
	/**
	 * Dialogs appear only when system messages are enabled and a RequestProduct is still pending.
	 * s_lastProductId is cleared after the delegate call, so a second response for the same
	 * request shows no dialog.
	 */
	public static void PurchaseResponse(String productId, int state) {
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "PurchaseResponse() productId = " + productId + ", state = " + state);
		if ( AppConfig.shouldUseSystemMessage() && s_lastProductId != null ) {
			if ( state == CBPURCHASE_PURCHASED )
				showMessage("IAP_PURCHASE_SUCCESSFULL_TITLE", "IAP_PURCHASE_SUCCESSFULL_CONTENT", "BUTTON_OK");
			else if ( state == CBPURCHASE_FAILED || state == CBPURCHASE_NO_ACCOUNT_SET || state == CBPURCHASE_NOT_BOUGHT )
				showMessage("IAP_PURCHASE_FAILED_TITLE", "IAP_PURCHASE_FAILED_CONTENT", "BUTTON_OK");
		}
		
		if (responseDelegate != null) {
			responseDelegate.PurchaseResponse(productId, state);
		}
		s_lastProductId = null;
	}
	
	/**
	 * Saves the installed versionCode, so the next restorePurchaseData on the same version is not
	 * forced; commit writes synchronously.
	 */
	static void onRestoreSucceded() {
    	SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
    	try 
		{
			PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0 );
			if (packageInfo != null) { 
		    	editor.putInt(SP_KEY_VERSION_CODE, packageInfo.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	        
        editor.commit();
	}
	
	public static void setPurchaseFailedText(String errorMessage) {
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "setPurchaseFailedText()");
		if(responseDelegate != null) {
			responseDelegate.setPurchaseFailedText(errorMessage);
		}
	}

	
	/**
	 * Each label is looked up as a string resource name. A missing one is logged and left null,
	 * and the dialog is still shown with that part empty. The strings are copied into finals so
	 * the anonymous Runnable can capture them. The dialog is built inside runOnUiThread, because
	 * callers may be on any thread and an AlertDialog must be shown from the UI thread.
	 */
	public static void showMessage(String sTitleLabel, String sMessageLabel, String sOkButtonLabel) {
		if(AppConfig.shouldUseSystemMessage() == false)
		{
			if(AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "showMessage() - Not showing message.Either iap type is amazon or system messages are disabled");
			return	;
		}else {
			if(AppConfig.isDebugEnabled()) Log.d(DEBUG_TAG, "showMessage() - Showing message.");
		}
		// Resolve the string resources
		String sTitle = null;
		String sMessage = null;
		String sButton = null;

		int idResTitle = getIdentifier(sTitleLabel, "string");
		if (idResTitle == 0) {
			Log.e(DEBUG_TAG, "String " + sTitleLabel + " not found. Make sure you added strings_iap.xml in res/values folder");
		} else {
			sTitle = new String(mainActivity.getString(idResTitle));
		}
		int idResMessage = getIdentifier(sMessageLabel, "string");
		if (idResMessage == 0) {
			Log.e(DEBUG_TAG, "String " + sMessageLabel +" not found. Make sure you added strings_iap.xml in res/values folder");
		} else {
			sMessage = new String(mainActivity.getString(idResMessage));
		}
		int idResButton = getIdentifier(sOkButtonLabel, "string");
		if (idResButton == 0) {
			Log.e(DEBUG_TAG, "String " + sOkButtonLabel +" not found. Make sure you added strings_iap.xml in res/values folder");
		} else {
			sButton = new String(mainActivity.getString(idResButton));
		}
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "showMessage() : title = " + sTitle);
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "showMessage() : message = " + sMessage);
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "showMessage() : button = " + sButton);

		// Send to UI Thread
		final String _sTitle = sTitle;
		final String _sMessage = sMessage;
		final String _sButton = sButton;
		Runnable runnableShowMessage = new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mainActivity)
				.setTitle(_sTitle)
				.setMessage(_sMessage)
	    		.setCancelable(false)
	    		.setNegativeButton(_sButton,
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int id) {
	    						dialog.cancel();
	    					}
	    				})
	    				.show();
			}
		};

		mainActivity.runOnUiThread(runnableShowMessage);

	}

	// Forward activity results to the Samsung store
	public static void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Only the SAMSUNG backend receives activity results; the other types ignore them.
		if(AppConfig.s_bDisableMarket == false) {
			if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG) {
				s_SamsungIAPActivity.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	// Disables IAP
	public static void disableIAP() {
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "Disabling IAP");
		// Affects later calls only; backends already created keep their references until
		// onDestroy.
		AppConfig.s_bDisableMarket = true;
	}
	
	/** Sets the response delegate for feedback. */
	public static void setResponseDelegate(ResponseDelegate delegate) {
		// Only one delegate is held: a new one replaces the old, and null silences every callback.
		responseDelegate = delegate;
	}
	
	/**responseDelegate set callback*/
    private static ResponseDelegate responseDelegate = null;
	/**
	 * Returns 0 when no resource of that name and type exists in the app's package; callers treat
	 * 0 as "not found".
	 */
	public static int getIdentifier(String name, String defType)
	{
		return mainActivity.getResources().getIdentifier( name, defType , mainActivity.getPackageName());
	}

	
	public static String getAppPackageName() {
		if (mainActivity == null) {
			if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "in getAppPackageName: mainActivity = null!");
			return null;
		} else
			return mainActivity.getPackageName();
	}
	
	/**
	 * Unlike isConnected, this only checks that an active network exists, not that it is
	 * connected.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
              = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	public static AppConfig.IAPType getIAPType() {
		return AppConfig.s_iapType;
	}

	/**
	 * GAMESTICK asks its backend; every other type returns an empty string.
	 */
	public static String GetMarketCurrency() { 
		if(AppConfig.isDebugEnabled())  Log.d(DEBUG_TAG, "GetMarketCurrency()");

		if (AppConfig.s_iapType == AppConfig.IAPType.GAMESTICK) 
        	return s_GamestickIAPActivity.GetCurrency();
		return new String("");
	}
	
	/**
	 * Single receiver for every callback above; each of its methods is called only when a delegate
	 * has been set through setResponseDelegate.
	 */
	public interface ResponseDelegate {
		void PurchaseResponse(String productId, int state);
		void callIAPWithNetworkError();
		void setIAPList(String[] IAPListIDs, int IAPListLen, int tmobileGameId, 
				int tmobileMRCIndex, int tmobileFullGameIndex);
		void setIAPPricesAndApplicationDesc(String[] IAPPriceLabel, String applicationDesc);
		void setAllIAPProductDetails(String[] ids,String[] localIds,String[] prices,String[] titles,String[] descriptions,String currencyUnit,String appDesc);
		void setPurchaseFailedText(String errorMessage);
	}
}
