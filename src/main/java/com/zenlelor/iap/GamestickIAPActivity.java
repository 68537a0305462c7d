/*
 * Connects the game's IAPManager to the Gamestick database service. Initialize creates the
 * service, reads the configured product ids and loads their locally saved purchase counts.
 * InitProductInfos fills product text from string resources and asks the server for purchasable
 * items; the returned item list then drives price, currency and availability lookups. Purchase and
 * restore responses rebuild the per-product counts in m_pProducstState, which is indexed like
 * m_pIAPIids, save them to shared preferences and report status codes to IAPManager. Product names
 * carry ".id" followed by the store's numeric id, and GetProductID and GetProductName convert
 * between the two forms.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.priberio.gamestick.databaseinterfaceservice.Achievements;
import com.priberio.gamestick.databaseinterfaceservice.AppItems;
import com.priberio.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.priberio.gamestick.databaseinterfaceservice.LeaderboardData;
import com.priberio.gamestick.downloadservice.DownloadService;

import java.io.InputStream;
import java.util.Vector;

/**
 * Receives the database service's callbacks through the two implemented interfaces; only the
 * in-app purchase responses and the failure handler change state.
 */
public class GamestickIAPActivity implements DownloadService.IDownloadResponse,
DatabaseInterfaceService.IJavaDatabaseInterfaceResponse {
	
	private static final String DEBUG_TAG = "GamestickIAPActivity";
	
	// keys prefs file
	private static final String IAP_GAMESTICK_PREFS = "IAP_GAMESTICK";
	/**
	 * Separator inside a product name: the text after it is the store id, so the name "pack.id42"
	 * maps to the id "42".
	 */
	private static final String ID_KEY = ".id";
	
	/**
	 * Store items from the items-for-purchase response; null until that response arrives, so
	 * before then IsProductAvailable returns false and GetPricingInfo does nothing.
	 */
	private Vector<AppItems.AppItem> 	m_itemsList =  null;
	
	private String[]					m_pIAPPrices = null;
	private String[] 					m_pIAPIids =  null;
	/**
	 * Purchase count per product, at the same index as m_pIAPIids; each count is saved under its
	 * product id as the preference key.
	 */
	private int[] 						m_pProducstState =  null;
	
	/**
	 * Currency of the first store item; stays null until a non-empty item list arrives.
	 */
	private String						m_szCurrency = null;
	
	// main activity
	private Activity 					m_MainActivity = null;

	// database service
	private DatabaseInterfaceService 	m_databaseService = null;
	
	// if there is no IAP list, the whole market is disabled
	public void Initialize( Activity Activity )
	{		
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ Initialize()");
		}
		
		// asign main activity
		m_MainActivity = Activity;
		
		// init database service
		m_databaseService = new DatabaseInterfaceService(m_MainActivity, this);
		
		// load IAPList
		m_pIAPIids =  IAPManager.getIAPList();	
		
		// With no id list the global market flag is set and LoadPrefs is skipped, so
		// m_pProducstState stays null and checkProductsState only logs a failure.
		if (m_pIAPIids == null) {
			AppConfig.s_bDisableMarket = true;
		} else { // load shared prefs
			LoadPrefs();
		}
		
	}
	
	/**
	 * Drops the activity, service and product arrays but keeps m_itemsList and m_szCurrency;
	 * Initialize must run again before any method that uses the activity or service.
	 */
	public void CleanUp()
	{		
		m_MainActivity = null;
		m_databaseService = null;
		
		m_pIAPPrices = null;
		m_pIAPIids = null;
		m_pProducstState = null;
	}
	
	// init all products details
	public void InitProductInfos()
	{
		// The five arrays are sized to the full product list and filled at the same index, one
		// slot per complete product.
		String iapIds[] = new String[IAPManager.getProducts().size()];
		String iapLocalIds[] = new String[IAPManager.getProducts().size()];
		String iapTitles[] = new String[IAPManager.getProducts().size()];
		String iapDescriptions[] = new String[IAPManager.getProducts().size()];
		String iapPrices[] = new String[IAPManager.getProducts().size()];
		int currentProduct = 0;
		boolean all_ok = true;

		// Title, description and price are looked up as string resources named after reduced_id,
		// e.g. reduced_id "coins" reads "coins_title"; a missing resource leaves that field
		// unchanged and only logs.
		for (IAPManager.IAPProductData product : IAPManager.getProducts()) {
			int id_title = IAPManager.getIdentifier(product.reduced_id + "_"
					+ "title", "string");

			if (id_title == 0) {
				Log.e(DEBUG_TAG, "String "
						+ product.reduced_id
						+ "_"
						+ "title"
						+ " not found. Make sure you added strings_iap "
						+ "_products.xml in res/values folder");
			} else
				product.title = m_MainActivity.getString(id_title);

			int id_desc = IAPManager.getIdentifier(product.reduced_id + "_"
					+ "description", "string");

			if (id_desc == 0) {
				Log.e(DEBUG_TAG, "String "
						+ product.reduced_id
						+ "_"
						+ "description"
						+ " not found. Make sure you added strings_iap"
						+ " _products.xml in res/values folder");
			} else {
				product.description = m_MainActivity.getString(id_desc);
			}

			int id_prc = IAPManager.getIdentifier(product.reduced_id + "_"
					+ "price", "string");

			if (id_prc == 0) {
				Log.e(DEBUG_TAG, "String " + product.reduced_id + "_"
						+ "price"
						+ " not found. Make sure you added strings_iap"
						+ " _products.xml in res/values folder");
			} else {
				product.price = m_MainActivity.getString(id_prc);
			}

			// all_ok is sticky: once one product lacks a field it stays false, later products are
			// not copied and nothing is sent at the end, so when it is still true every product
			// was copied.
			if (all_ok && (product.reduced_id != null) && (product.id != null)
					&& (product.title != null) && (product.description != null)
					&& (product.price != null))
			{
				all_ok = true;
			} else {
				all_ok = false;
			}

			if (all_ok) {
				iapLocalIds[currentProduct] = product.reduced_id;
				iapIds[currentProduct] = product.id;
				iapTitles[currentProduct] = product.title;
				iapDescriptions[currentProduct] = product.description;
				iapPrices[currentProduct] = product.price;
				currentProduct++;
			}
		}

		// Only a fully complete product list is registered with IAPManager, followed by the server
		// request for purchasable items whose answer arrives in
		// InAppPurchase_GetItemsForPurchase_Response.
		if (all_ok) {
			// initialize products in the IAPManager
			IAPManager.setAllIAPProductDetails(iapIds, iapLocalIds,
					iapPrices, iapTitles, iapDescriptions, " ", " ");
			
			// load IAP data from server
			m_databaseService.InAppPurchase_GetItemsForPurchase(0);
		}
		else
		{
			if (AppConfig.isDebugEnabled()) {
				Log.e(DEBUG_TAG, "IAP Products not set up properly");
			}
		}

		// Debug dump of every product's fields, including incomplete ones.
		if (AppConfig.isDebugEnabled()) {
			for (int i = 0; i < IAPManager.getProducts().size(); i++) {
				IAPManager.IAPProductData product = IAPManager.getProducts().get(i);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].id=" + product.id);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].reduces_is="
						+ product.reduced_id);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].title="
						+ product.title);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].descriptions="
						+ product.description);
				Log.v(DEBUG_TAG, "PRODUCTS[" + i + "].price="
						+ product.price);
			}
		}	
	}

	/**
	 * Replays the stored counts to IAPManager without the server; restoreDatabase uses it offline
	 * and DatabaseRequestFailed uses it when fetching purchased items fails. It needs LoadPrefs to
	 * have filled m_pProducstState.
	 */
	public void checkProductsState()
	{
    	if(m_pIAPIids != null && m_pProducstState != null)
    	{
    		// send all purchases to the iap driver
	   		for(int i=0; i<m_pIAPIids.length; ++i)
	   		{
	   			// the disabled products won't get a response, get the product first to see if it's real
	   			IAPManager.IAPProductData product = IAPManager.getProductById(m_pIAPIids[i]);
	   			if (product == null)
	   			{
	   				if (AppConfig.isDebugEnabled())
	   				{
	   					Log.w(DEBUG_TAG, "GamestickIAPActivity/ CheckProductsState - Could not get product for id: " + m_pIAPIids[i]);
	   				}
	   			}
	   			else
	   			{
		   			// Only maintained products get a response: a count above zero reports 2, the
		   			// code also sent after a successful purchase, and zero reports 3.
		   			if (product.isMaintained)
		   			{
		    			IAPManager.PurchaseResponse(m_pIAPIids[i], m_pProducstState[i]>0 ? 2:3); 
		   			}
	   			}
	   		}   		   		
    	}
    	else
    	{
    		if (AppConfig.isDebugEnabled())
			{
    			Log.e(DEBUG_TAG, "GamestickIAPActivity/ CheckProductsState - Local Purchase Restore failed");
			}
    	}
	}
	
	/**
	 * Reads each product's count, defaulting to 0 for ids never saved; an existing array is reused
	 * and must be at least as long as the id list.
	 */
	public void LoadPrefs()
	{
			boolean bShouldInit = false;
			// Restore Perferences
			SharedPreferences settings = m_MainActivity.getSharedPreferences(IAP_GAMESTICK_PREFS, Context.MODE_PRIVATE);

			if(settings != null)
			{
				if(m_pIAPIids != null)
				{
					if(m_pProducstState == null)
						m_pProducstState = new int[m_pIAPIids.length];
				
					for(int i=0; i<m_pIAPIids.length; ++i)
					{
						// The product id string itself is the preference key, matching what
						// SavePrefs writes.
						m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
	
						Log.d(DEBUG_TAG, "GamestickIAPActivity/ m_pProducstState["+i+"] = "+m_pProducstState[i]);
					}
				}
				else
					bShouldInit = true;
			}
			else 
				bShouldInit = true;
			
			// Reached when no preferences or no id list came back; all counts are reset to zero.
			if(bShouldInit)
			{
				if(m_pProducstState == null)
					m_pProducstState = new int[m_pIAPIids.length];
				
				for(int i=0; i<m_pIAPIids.length; ++i)
				{
					m_pProducstState[i] = 0;
				}
			}
			
			if (AppConfig.isDebugEnabled())
			{
				Log.d(DEBUG_TAG, "GamestickIAPActivity/ Loading IAP Purchase Data: bShouldInit = "+bShouldInit);
			}
	
	}
	
	/**
	 * Writes every count under its product id and commits synchronously, so the values are on disk
	 * when this returns; m_pProducstState needs an entry for each id.
	 */
	public void SavePrefs()
	{
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ Savind IAP Purchase data");
		}
		
		SharedPreferences settings = m_MainActivity.getSharedPreferences(IAP_GAMESTICK_PREFS, Context.MODE_PRIVATE);
		
		if(settings != null)
		{
			// We need an Editor object to make preference changes.
			SharedPreferences.Editor spEdit = settings.edit();

			if(m_pIAPIids != null)
			{	
					for(int i=0; i<m_pIAPIids.length; ++i)
					{
						spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
					}	
			}
			
			spEdit.commit();
		}
	}
	
	
	public String GetProductID(String szProductName)
	{
		// For "com.game.coins.id17" the ".id" is found at index 14 and the text after it, "17", is
		// returned; when nothing follows ".id" the result is "".
		int nIdx = szProductName.indexOf(ID_KEY, 0);
		if(nIdx+ID_KEY.length()<szProductName.length())
		{
			return szProductName.substring(nIdx+ID_KEY.length());	
		}
		
		return "";
	}
	
	public String GetProductName(String szProductID)
	{
		// build key match
		String szKeyMatch = ID_KEY + szProductID;
		
		for (IAPManager.IAPProductData product : IAPManager.getProducts()) {
			// Matches the first product whose id contains ".id" plus the store id; "" when none
			// matches, which callers treat as unknown.
			if(product.id.contains(szKeyMatch))
				return product.id;	
		}
		
		return "";
	}
	
	private int GetProductIndex(String productId)
	{
		int iapId = -1;
		
		// Linear search of the configured ids; returns -1 when absent and needs m_pIAPIids to be
		// set.
		for(int i=0; i<m_pIAPIids.length; ++i)
   		{
			if(productId.equals(m_pIAPIids[i]))
			{
				iapId = i;
				break;
			}
   		}
		
		return iapId;
	}
	
	public void GetPricingInfo()
	{
		// if we have info about items, then
		// fill m_pIAPPrices array
		if(m_itemsList != null)
		{
			if(m_itemsList.size() > 0)
			{
				// Prices follow the server's item order, not the order of m_pIAPIids.
				m_pIAPPrices = new String[m_itemsList.size()];
				
				for(int i=0; i<m_itemsList.size(); ++i)
				{
					m_pIAPPrices[i] = m_itemsList.get(i).Cost();
				}			
			}
			else
				m_pIAPPrices = null;
			
			// set the prices if there are any
			if (m_pIAPPrices != null)
			{
				// An empty item list leaves m_pIAPPrices null, so IAPManager keeps whatever prices
				// it had.
				IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
			} 
		}
	}
	
	public String GetCurrency()
	{
		// Callers get "" instead of null before any currency is known.
		if(m_szCurrency == null)
			return new String("");
		else
			return m_szCurrency;
	}
	
	// true - if product with given id was in store
	public boolean IsProductAvailable(String szProductID)
	{
		if(m_itemsList != null)
		{
			for(int i=0; i<m_itemsList.size(); ++i)
			{
				// Store item ids are compared ignoring case.
				if(m_itemsList.get(i).ID().toLowerCase().equals(szProductID.toLowerCase()))
				{
					return true;
				}
			} 
		}
	   		 		
		return false;
	}
	
		
    /**
     * Turns the name into its store id, checks it against the store list and sends the purchase;
     * the id is also passed as an int, so it must be numeric, and that int comes back as requestId
     * in DatabaseRequestFailed.
     */
    public void MakeRequestPurchase( String szProductName )
    { 	
    	String szProductID = GetProductID(szProductName);
    	
    	if (AppConfig.isDebugEnabled())
		{
    		Log.d(DEBUG_TAG, "GamestickIAPActivity/ MakeRequestPurchase() : szProductName = "+szProductName+ " szProductID = "+ szProductID);
		}
    	
    	// let's check if product is available
    	if(!IsProductAvailable(szProductID))
    	{
    		// product wasn't found, item wasn't purchased
    		IAPManager.PurchaseResponse(szProductName, 5);
    		// An unavailable product is answered at once with code 5 and no server request is
    		// sent.
    		return;
    	}
    	
    	if (AppConfig.isDebugEnabled())
		{
    		Log.d(DEBUG_TAG, "GamestickIAPActivity/ InAppPurchase_PurchaseItem() : "+szProductID);
		}
    	
    	// let's purchase the item with the given id
    	m_databaseService.InAppPurchase_PurchaseItem(szProductID, Integer.parseInt(szProductID));
    }

    
	/**
	 * Called when a purchase request completes; the numeric id is mapped back to a product name
	 * before reporting.
	 */
	@Override
	public void InAppPurchase_PurchaseItem_Response(boolean success,
			int productId) {
		
		// Called when purchase product was done
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ InAppPurchase_PurchaseItem_Response: " + success + " for product " + productId);
		}
		
		String szProductID = String.valueOf(productId);
		String szProductName = GetProductName(szProductID);
		
		// An id that matches no product name counts as a failure even if the server reported
		// success, and the failure is reported with an empty name.
		boolean bSuccess = (success && !szProductName.isEmpty());
		
		// send response
		if(bSuccess)
        {
        	// purchase successful
        	IAPManager.PurchaseResponse(szProductName, 2);
        }
        else
        {
        	// purchase unsuccessful  
			IAPManager.PurchaseResponse(szProductName, 1);
        }
		
		// get index from local array
		int nProductIndex = GetProductIndex(szProductName);
		
		// update usage count
		if(bSuccess && nProductIndex >= 0 && nProductIndex<m_pProducstState.length)
		{
			// Each successful purchase of a configured product adds one to its count and is saved
			// at once, so a restart keeps it.
			m_pProducstState[nProductIndex]++;
			
			// save new purchases to disk
			SavePrefs();
		}
	}
	
	/**
	 * Replaces the store item list that price, currency and availability lookups read.
	 */
	@Override
	public void InAppPurchase_GetItemsForPurchase_Response(AppItems appItems,
			int requestId) {
		
		// Called when we got items from the store
		// Let's check what we have
		if (AppConfig.isDebugEnabled())
		{
		Log.d(DEBUG_TAG, "GamestickIAPActivity/ InAppPurchase_GetItemsForPurchase_Response");
		}
		
		m_itemsList = appItems.GetItems();

		if(m_itemsList.size() > 0)
		{
			// Currency is taken from the first item only.
			m_szCurrency = new String(m_itemsList.get(0).Currency());
			
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ m_szCurrency  -> " + m_szCurrency );
		}
		
		Log.d(DEBUG_TAG, "GamestickIAPActivity/ m_itemsList.size() " + m_itemsList.size());
		
		for(int i=0; i<m_itemsList.size(); ++i)
		{
            if (AppConfig.isDebugEnabled())
			{
            	Log.d(DEBUG_TAG, "GamestickIAPActivity/ at " + i + " -> " + m_itemsList.get(i).Name());
                Log.d(DEBUG_TAG, "GamestickIAPActivity/ at " + i + " -> " + m_itemsList.get(i).ID());
                Log.d(DEBUG_TAG, "GamestickIAPActivity/ at " + i + " -> " + m_itemsList.get(i).Currency());
     		}
		}
	}
	
	/**
	 * Treats the server's purchased list as authoritative: local counts are rebuilt from it,
	 * saved, then reported for every maintained product.
	 */
	@Override
	public void InAppPurchase_GetPurchasedItems_Response(AppItems appItems,
			int requestId) {
		
		// Called when we got the purchased items from the server.
		// Let's check what we purchased
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ InAppPurchase_GetPurchasedItems_Response");
		}
		
		// temporary backup of local purchases
		int m_pProducstStateOld[] = new int[m_pProducstState.length];
		
		// reset local array
		for(int i=0; i<m_pProducstState.length; ++i)
		{
			// Every count is copied aside and then cleared, so a product missing from the server
			// list ends at zero.
			m_pProducstStateOld[i] = m_pProducstState[i];
			m_pProducstState[i] = 0;
		}
		
		// get purchases from server
		Vector<AppItems.AppItem> m_purchasedItemsList = appItems.GetItems();
		
		// go through purchased items
		for(int i=0; i<m_purchasedItemsList.size(); ++i)
		{
			// Server ids are mapped to product names; each entry for a maintained product adds
			// one, so two entries with the same id give a count of 2.
			String szProductName = GetProductName(m_purchasedItemsList.get(i).ID());
			
			if (AppConfig.isDebugEnabled())
			{
				Log.d(DEBUG_TAG, "InAppPurchase_GetPurchasedItems_Response() at " + i + " name -> " + m_purchasedItemsList.get(i).Name());
				Log.d(DEBUG_TAG, "InAppPurchase_GetPurchasedItems_Response() at " + i + " ID -> " + m_purchasedItemsList.get(i).ID());
				Log.d(DEBUG_TAG, "InAppPurchase_GetPurchasedItems_Response() at " + i + " szProductName -> " + szProductName);
			}        
			
			// get purchase product by the id
			IAPManager.IAPProductData product = IAPManager.getProductById(szProductName);
			
			// only maintained products are tracked in the local array
			if (product != null && product.isMaintained)
			{
				// get the purchased product id
				int nProductIndex = GetProductIndex(szProductName);
				
				// set product in local array
				if(nProductIndex >= 0 && nProductIndex<m_pProducstState.length)
				{
					m_pProducstState[nProductIndex]++;
				}  				
			}
		}
		
		// save purchases to disk
		SavePrefs();
		
		// set new IAP Response
		for(int i=0; i<m_pProducstState.length; ++i)
   		{
			// Reports every maintained product, including ones absent from the server list, which
			// get 3 because their count is zero.
			IAPManager.IAPProductData product = IAPManager.getProductById(m_pIAPIids[i]);
			
			if (product == null)
			{
				if (AppConfig.isDebugEnabled()) {
					Log.w(DEBUG_TAG, "InAppPurchase_GetPurchasedItems_Response() - Could not get product for id: " + m_pIAPIids[i]);
				}
			}
			else
			{
				// only maintained products get a response
   			if (product.isMaintained) 
   			{		
   				if (AppConfig.isDebugEnabled()) 
   				{
   					Log.d(DEBUG_TAG, "InAppPurchase_GetPurchasedItems_Response() send PurchaseResponse() for m_pIAPIids[i] = "+ m_pIAPIids[i]);
   				}
	    			IAPManager.PurchaseResponse(m_pIAPIids[i], m_pProducstState[i]>0 ? 2:3);
   			}	
   		}
   	} 
   }

	/**
	 * This and the achievement, analytics, save-state, URL, leaderboard and download callbacks
	 * below only log when debugging is enabled.
	 */
	@Override
	public void Achievement_GetAllAchievements_Response(Achievements achievements,
			int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ Achievement_GetAllAchievements_Response");
		}
	}

	@Override
	public void Achievement_SetAchievementComplete_Response(int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ Achievement_SetAchievementComplete_Response");
		}
	}

	@Override
	public void Analytics_GameEvent_Response(int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ Analytics_GameEvent_Response");
		}
	}

	@Override
	public void DatabaseRequestFailed(DatabaseInterfaceService.Request request,
			String errorType, String errorMessage, int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ DatabaseRequestFailed arg0 = " + request + ", arg1 = " + errorType + ", arg2 = " + errorMessage + ", arg3 = " + requestId);
		}
		
		// A failed purchased-items request falls back to the stored counts; a failed purchase is
		// reported with code 1 only for a "server_error" whose message contains "payment can not
		// be made", with requestId mapped back to the product name; other failures are only
		// logged.
		if (request == DatabaseInterfaceService.Request.InAppPurchase_GetPurchasedItems)
		{
			// fall back to the locally stored purchases
			checkProductsState();
		}
		else if (request == DatabaseInterfaceService.Request.InAppPurchase_PurchaseItem
				&& errorType.equals(new String("server_error"))
				&& errorMessage.contains(new String("payment can not be made")))
		{
			// the purchase request's user_data is the store id of the product
			IAPManager.PurchaseResponse(GetProductName(String.valueOf(requestId)), 1);
		}
	}

	@Override
	public void Game_LoadState_Response(InputStream stateStream, int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ Game_LoadState_Response");
		}
	}

	@Override
	public void Game_SaveState_Response(int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ Game_SaveState_Response");
		}
	}

	@Override
	public void InAppPurchase_GetPurchasedItemURL_Response(String url, int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ InAppPurchase_GetPurchasedItemURL_Response");
		}
	}

	@Override
	public void LeaderBoard_GetNearest_Response(LeaderboardData leaderboardData,
			int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ LeaderBoard_GetNearest_Response");
		}
	}

	@Override
	public void LeaderBoard_GetRange_Response(LeaderboardData leaderboardData,
			int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ LeaderBoard_GetRange_Response");
		}
	}

	@Override
	public void LeaderBoard_GetTop50_Response(LeaderboardData leaderboardData,
			int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ LeaderBoard_GetTop50_Response");
		}
	}

	@Override
	public void LeaderBoard_SaveScore_Response(int requestId) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ LeaderBoard_SaveScore_Response");
		}
	}

	@Override
	public void DownloadFailed(String url, String errorType, String errorMessage) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ DownloadFailed");
		}
	}

	@Override
	public void DownloadProgress(String url, int progress) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ DownloadProgress");
		}
	}

	@Override
	public void DownloadSuccess(String url, String path) {
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "GamestickIAPActivity/ DownloadSuccess");
		}
	}

	public void restoreDatabase()
	{
		// Locking on the class object keeps concurrent restore calls from running at the same
		// time.
		synchronized (GamestickIAPActivity.class)
		{
			// offline: restore from the locally stored purchases
			if (!IAPManager.isConnected())
			{
				// Offline, the stored counts are replayed to IAPManager directly.
				checkProductsState();
			}
			else
			{
				// Online, the purchased items are requested with request id 0; the answer arrives
				// in InAppPurchase_GetPurchasedItems_Response or, on error, in
				// DatabaseRequestFailed.
				m_databaseService.InAppPurchase_GetPurchasedItems(0);
			}
			
			if (AppConfig.isDebugEnabled())
			{
				Log.d(DEBUG_TAG, "restoring transactions");
			}
		}
	}
}
