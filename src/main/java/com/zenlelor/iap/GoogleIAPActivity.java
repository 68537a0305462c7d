/*
 * Connects the app's IAPManager to Android's in-app billing service, turning billing outcomes into
 * numeric result codes passed to IAPManager.PurchaseResponse. Initialize must run first: it stores
 * the Activity, creates the BillingService and Handler, and registers an inner PurchaseObserver
 * whose callbacks arrive later and asynchronously. A restore either asks the server to restore
 * transactions, and replays the local PurchaseDatabase once the server answers, or replays the
 * local database straight away. initProductInfos fills each product's title, description and price
 * from string resources. Several methods depend on m_MainActivity, which CleanUp sets to null.
 */
package com.zenlelor.iap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Consts;
import com.android.vending.billing.PurchaseDatabase;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;

import java.lang.reflect.Field;

public class GoogleIAPActivity 
{

	private static final String DEBUG_TAG = "GoogleIAPActivity";
	
	/** The service that provides access to Google Play for In-app Billing. */
	BillingService mBillingService = null;

	/** Used to send message to our Handler. */
	Handler mHandler;

	/** Used to inform our PurchaseObserver on purchase actions. */
	PurchaseObserver mBillingPurchaseObserver;

	int prID = 0;

	/** Indicates whether billing is available for this device. */
	boolean m_bBillingSupported = false;
	
	/**
	 * Set by restoreDatabase and read, then cleared, by onRestoreTransactionsResponse, so that a
	 * successful server restore is followed by exactly one local replay.
	 */
	private boolean m_bWasForcedRestore = false;
	
	/** The current Android Activity running. */
	private Activity m_MainActivity = null;
	
	/** Sets up the billing service and the purchase observer for the given Activity. */	
	public void Initialize(Activity mainActivity)
	{
		if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "[GoogleIAPActivity] Initialize()");}
		m_MainActivity = mainActivity;

		/** Instantiate an instance of our service, set it's context and
    	 * a user Handler, which will receive service messages. */
		mBillingService = new BillingService();
		// The context has to be set before checkBillingSupported is called below.
		mBillingService.setContext(m_MainActivity);
		mHandler = new Handler();

		/** Instantiate a purchase observer, which will receive and interpret
    	 * the service responses. */
		mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);

    	/** Register the purchase observer with the response handler. */
		ResponseHandler.register(mBillingPurchaseObserver);

    	/** Ask the service if in-app billing is supported by this android device. */
		if(!mBillingService.checkBillingSupported())
		{
			// m_bBillingSupported stays false here, but onBillingSupported can still change it
			// when the service answers.
			Log.d(DEBUG_TAG, "Billing not supported");
		}
		else
		{	
			m_bBillingSupported = true;
			if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "Billing IS supported");}
		}
	}

	/** Registers the purchase observer with the response handler. */
	public void RegisterObserver()
	{
		// Uses the observer built in Initialize, so calling this before Initialize registers null.
		ResponseHandler.register(mBillingPurchaseObserver);
	}
	
	/** Unregisters the purchase observer from the response handler. */
	public void UnregisterObserver()
	{
		ResponseHandler.unregister(mBillingPurchaseObserver);
	}

	/** Unbinds the billing service and releases the Activity. */
	public void CleanUp()
	{
		// After this, every method that opens the database or reads resources uses a null Activity
		// until Initialize runs again.
		mBillingService.unbind();
		m_MainActivity = null;
	}
	
	public void restoreDatabase(boolean foceServerSync) {
		// This is the same class-wide lock the restore callback takes, so writing the flag and the
		// callback's read and clear cannot interleave. Java monitors are reentrant, so the
		// callback can call back into this method while it holds the lock.
		synchronized (GoogleIAPActivity.class) {
			m_bWasForcedRestore = foceServerSync;
			
			if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "restoreDatabase(): Force server sync = " + foceServerSync);}
			if(foceServerSync)
			{
				//sync database with server
				mBillingService.restoreTransactions();
				if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "restoring transactions");}
			}
			else
			{
				//just restore local
				restoreLocalTransactions();
			}
		}
	}
	
	/**
	 * An inner class that reads and writes the outer instance's fields and forwards each outcome
	 * to IAPManager as a code.
	 */
	private class BillingPurchaseObserver extends PurchaseObserver 
	{
		public BillingPurchaseObserver(Handler handler) 
		{
			// m_MainActivity must already be assigned when this runs, and Initialize does that
			// before constructing the observer.
			super(m_MainActivity, handler);
			if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "BillingPurchaseObserver creation");}
		}

		@Override
		public void onBillingSupported(boolean supported) 
		{
			// we cache this info for future reference
			if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "onBillingSupported() supported: " + supported);}
			// Replaces the value Initialize derived from checkBillingSupported with the service's
			// later answer.
			m_bBillingSupported = supported;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, 
				int quantity, long purchaseTime, String developerPayload) 
		{
			if (AppConfig.isDebugEnabled()) 
			{
				Log.d(DEBUG_TAG, "[BILLING] >>>>> onPurchaseStateChange() purchaseState = "+ purchaseState + ", itemId = " + itemId 
					+ ", quantity= " + quantity + ", purchaseTime= " + purchaseTime + ", developerPayload= " + developerPayload);
			}
			// PURCHASED maps to code 2, and REFUNDED or CANCELED map to 3. A state matching
			// neither branch reports nothing.
			if (purchaseState == Consts.PurchaseState.PURCHASED) 
			{
				if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "!!!!!!! PURCHASED"); }
				IAPManager.PurchaseResponse(itemId, 2);
			}
			/**
			 * the purchase was refunded or canceled.
			 */
			else if (purchaseState == Consts.PurchaseState.REFUNDED ||
					 purchaseState == Consts.PurchaseState.CANCELED)
			{
				if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "!!!!!!! ---CANCEL----REFUNDED---- ");	}
				IAPManager.PurchaseResponse(itemId,3);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) 
		{
			synchronized(GoogleIAPActivity.class)
			{
				// Only RESULT_OK moves the restore forward. Other codes are logged, and IAPManager
				// is never told the restore failed.
				if (responseCode == Consts.ResponseCode.RESULT_OK) 
				{
					if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "onRestoreTransactionsResponse(): completed RestoreTransactions request");}
					
					// On a forced restore, the flag is cleared and restoreDatabase(false) replays
					// the products saved in the local database. onRestoreSucceded therefore runs
					// only after that replay. For a restore that was not forced, it runs alone.
					if(m_bWasForcedRestore) 
					{
						m_bWasForcedRestore=false;
						restoreDatabase(false);
					}
					IAPManager.onRestoreSucceded();
				} 
				else 
				{
					if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "onRestoreTransactionsResponse(): RestoreTransactions error: " + responseCode);}
					 
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) 
		{	
			if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "onRequestPurchaseResponse(): " + request.mProductId + ": " + responseCode);}
			// RESULT_OK only means the request reached the server. The final outcome arrives later
			// through onPurchaseStateChange, so nothing is reported here.
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
				//purchase was successfully sent to server
				if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "purchase was successfully sent to server");}
			} 
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
			{
				//user canceled purchase
				if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "user canceled purchase");}
				// Code 0 is reported for a user cancel, and code 1 below for any other non-OK
				// response.
				IAPManager.PurchaseResponse(request.mProductId,0);
			} 
			else 
			{
				//purchase failed
				if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "purchase failed");}
				IAPManager.PurchaseResponse(request.mProductId,1);
			}
		}
				
	}

	/** Requests a purchase of the given product through Android's billing
	 * service. If no Google account is present, or the request throws,
	 * the purchase is reported as failed. */
	public void MakeRequestPurchase(String prID, String developerPayload)
	{
		if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "[BILLING] >>>>> GoogleIAPActivity::MakeRequestPurchase() : sku = " + prID + ", developerPayload = " + developerPayload);}
		try{

			// With no Google account, code 5 is reported and no request is sent. Any exception
			// thrown in the try block is also reported as code 5.
			if (!checkAccountsPresent()) {
				
				IAPManager.PurchaseResponse(prID, 5);
				return;
				
			} else if (!mBillingService.requestPurchase(prID, developerPayload)) {
				
				// When requestPurchase returns false, the result is only logged, and IAPManager
				// gets no response for this product.
				Log.d(DEBUG_TAG, "Requested ID is not valid");
			}
		}catch(Exception ex){
			
			IAPManager.PurchaseResponse(prID, 5);
			
			if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "MakeRequestPurchase crashed! The phone doesn't have a google account attached to market");}
		}
	}
	
	
    /**
     * Returns true when at least one account of type "com.google" is registered on the device.
     */
    private boolean checkAccountsPresent() {
        AccountManager am = AccountManager.get(m_MainActivity);

        Account[] accounts = am.getAccountsByType("com.google");
        if(accounts.length == 0) {
            return false;
        } else {
        	return true;
        }

    }

	
	public void restoreLocalTransactions()
	{	
		if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "restoreLocalTransactions()");}
				
		// Calls restoreLocalTransaction for each product ID IAPManager lists, one after another,
		// so each maintained product gets its own PurchaseResponse.
		String[] list = IAPManager.getIAPList();
		
		for(int i=0;i<list.length;i++)
		{
			restoreLocalTransaction(list[i]);
		}
	}
	
	public void restoreLocalTransaction(String productId)
	{	
		if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "restoreLocalTransaction() : productId = " + productId);}
		IAPManager.IAPProductData prod = IAPManager.getProductById(productId);
		// Products that are not maintained return without reporting anything, and without opening
		// the database.
		if(!prod.isMaintained) 
		{
			if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "Only maintained products can be restored");}
			// only maintained products can be restored this way
			return;
		}
		
		// Locks on the same class object as getOrderId, so these two methods never have the
		// purchase database open at the same time.
		synchronized(PurchaseDatabase.class)
		{
			PurchaseDatabase data_db = new PurchaseDatabase(m_MainActivity);

			if(data_db!=null)
			{
				int productState = data_db.getPurchaseState(productId);
				if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "restoreLocalTransaction() : productState = " + productState);}
				
				// -1 means the database holds no state for this product, and that case is reported
				// as code 6. For example, a stored PURCHASED value converts through valueOf and is
				// reported as code 2.
				if(productState!=-1)
				{
					Consts.PurchaseState state = Consts.PurchaseState.valueOf(productState);
				
					if(state == Consts.PurchaseState.PURCHASED)
					{
						if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "restoreLocalTransaction() : PURCHASED"); }
						IAPManager.PurchaseResponse(productId,2);
					}
					else if(state == Consts.PurchaseState.CANCELED || state == Consts.PurchaseState.REFUNDED)
					{
						if (AppConfig.isDebugEnabled()) {Log.d(DEBUG_TAG, "restoreLocalTransaction() : REFUNDED");	}	
						IAPManager.PurchaseResponse(productId,3);
					}
				}
				else
				{
					IAPManager.PurchaseResponse(productId,6);
				}
				
				// The database is closed only on this path, so an exception thrown above leaves it
				// open.
				data_db.close();
			}
		}

		
	}
	
	/**
	 * Reads a public static int field named resname from class c through reflection. It returns 0
	 * when the field is missing, cannot be read, or is not an int, because every exception is
	 * swallowed.
	 */
	private static int getResID(String resname, Class<?> c) 
	{
		int ret = 0;
		try 
		{
			Field idField = c.getField(resname);
			ret = idField.getInt(null);
		}
		catch (Exception e) {}

		return ret;
	}

	/**
	 * Initialize IAP product details
	 */
	public void initProductInfos() 
	{
		
		// Every array has one slot per product. currentProduct fills them in order while all
		// products stay complete.
		String[] iapIds = new String[IAPManager.getProducts().size()];
		String[] iapLocalIds = new String[IAPManager.getProducts().size()];
		String[] iapTitles = new String[IAPManager.getProducts().size()];
		String[] iapDescriptions = new String[IAPManager.getProducts().size()];
		String[] iapPrices = new String[IAPManager.getProducts().size()];
		
		int currentProduct = 0;
		boolean all_ok=true;
		for(IAPManager.IAPProductData product: IAPManager.getProducts()) 
		{
			// The resource name is the product's reduced_id plus a suffix, so a reduced_id of
			// "coins" looks up the string "coins_title". An identifier of 0 means no such resource
			// exists, and the field then keeps its previous value.
			int id_title = IAPManager.getIdentifier(product.reduced_id + "_" + "title", "string");
			if (id_title==0) {
				Log.e("GoogleIAPActivity", "String "+product.reduced_id+"_title not found. Make sure you added strings_iap _products.xml in res/values folder");
			}else {
				product.title = m_MainActivity.getString( id_title);			
			}
			
			int id_description = IAPManager.getIdentifier(product.reduced_id + "_" + "description", "string");
			if (id_description==0) {
				Log.e("GoogleIAPActivity", "String "+product.reduced_id+"_description not found. Make sure you added strings_iap _products.xml in res/values folder");
			}else {
				product.description = m_MainActivity.getString( id_description);			
			}
			
			
			int id_price = IAPManager.getIdentifier(product.reduced_id + "_" + "price", "string");
			if (id_price==0) {
				Log.e("GoogleIAPActivity", "String "+product.reduced_id+"_price not found. Make sure you added strings_iap _products.xml in res/values folder");
			}else {
				product.price = m_MainActivity.getString( id_price);			
			}
			
			// all_ok is sticky. Once one product is missing any field, later products are not
			// copied, and setAllIAPProductDetails is skipped entirely. As a result, the arrays are
			// passed on only when every slot was filled.
			all_ok = (all_ok && product.reduced_id!=null && product.id!=null && product.title!=null && product.description!=null && product.price!=null);
			
			if(all_ok) {
				iapLocalIds[currentProduct] = product.reduced_id;
				iapIds[currentProduct] = product.id;
				iapTitles[currentProduct] = product.title;
				iapDescriptions[currentProduct] = product.description;
				iapPrices[currentProduct] = product.price;
				currentProduct++;
			}
		}
		
		if (all_ok) {
			IAPManager.setAllIAPProductDetails(iapIds, iapLocalIds, iapPrices, iapTitles, iapDescriptions, " ", " ");
		}else
		if (AppConfig.isDebugEnabled()) {Log.e("GoogleIAPActivity", "IAP Products not set up properly");}
		
		if (AppConfig.isDebugEnabled()) 
		{
			// Logs every product, including incomplete ones, so a missing title, description or
			// price shows up as null here.
			for (int i=0; i<IAPManager.getProducts().size(); i++) {
				IAPManager.IAPProductData product = IAPManager.getProducts().get(i);
			
				Log.v("GoogleIAPActivity", "PRODUCTS["+i+"].id=" + product.id);
				Log.v("GoogleIAPActivity", "PRODUCTS["+i+"].reduces_is=" + product.reduced_id);
				Log.v("GoogleIAPActivity", "PRODUCTS["+i+"].title=" + product.title);
				Log.v("GoogleIAPActivity", "PRODUCTS["+i+"].descriptions=" + product.description);
				Log.v("GoogleIAPActivity", "PRODUCTS["+i+"].price=" + product.price);
			}
		}
		
	}
	
	public String getOrderId(String productId)
	{			
		// Opens the database under the shared lock, reads the stored order ID for productId, and
		// closes the database before returning.
		synchronized(PurchaseDatabase.class)
		{
			PurchaseDatabase data_db = new PurchaseDatabase(m_MainActivity);
			String orderID = null;
			if(data_db!=null)
			{
				orderID = data_db.getPurchaseOrderId(productId);
				data_db.close();			
			}
			
			return orderID;
		}
	}
	

}
