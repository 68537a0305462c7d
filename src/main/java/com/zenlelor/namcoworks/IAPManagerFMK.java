/*
 * Static bridge between the game's native code and IAPManager's in-app purchase service, with
 * lifecycle calls forwarded one-to-one. Initialize registers a delegate whose callbacks pass
 * IAPManager results into the native methods declared here, so the native library must be loaded
 * before any callback fires. Requests go the other way: RequestProduct and its local-id variant
 * hand ids to IAPManager. The purchase result comes back through PurchaseResponse, which checks
 * the id and logs before passing it to NativePurchaseResponse.
 */
package com.zenlelor.namcoworks;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenlelor.iap.IAPManager;

public class IAPManagerFMK {

	private static boolean m_bSingleRequest = false;

	public static void onCreate(Activity act) {
		IAPManager.onCreate(act);
	}

	public static void Initialize() {

		IAPManager
				.setResponseDelegate(new IAPManager.ResponseDelegate() {
					@Override
					public void PurchaseResponse(String productId, int state) {
						IAPManagerFMK.PurchaseResponse(productId, state);
					}

					@Override
					public void setIAPList(String[] IAPListIDs, int IAPListLen,
							int tmobileGameId, int tmobileMRCIndex,
							int tmobileFullGameIndex) {
						IAPManagerFMK.SetIAPList(IAPListIDs, IAPListLen,
								tmobileGameId, tmobileMRCIndex,
								tmobileFullGameIndex);
					}

					@Override
					public void callIAPWithNetworkError() {
						IAPManagerFMK.callIAPWithNetworkError();
					}

					@Override
					public void setIAPPricesAndApplicationDesc(String[] prices,
							String appDesc) {
						IAPManagerFMK.SetIAPPricesAndApplicationDesc(prices,
								appDesc);
					}

					@Override
					public void setPurchaseFailedText(String error) {

					}

					@Override
					public void setAllIAPProductDetails(String[] ids,
							String[] localIds, String[] prices,
							String[] titles, String[] descriptions,
							String currency, String appDescription) {
						IAPManagerFMK.SetAllIAPProductDetails(ids, localIds,
								prices, titles, descriptions, currency,
								appDescription);
					}
				});

		// Init and setDebugEnabled read the same build flag, so token debugging and IAP debug
		// output are switched on or off together.
		IAPManager.Init(BuildConfig.m_bEnableIAPTokensDebug);
		IAPManager.setDebugEnabled(BuildConfig.m_bEnableIAPTokensDebug);

	}

	public static void InitProductInfos() {
	}

	public static void onStart(RelativeLayout rl) {
		IAPManager.onStart(rl);
	}

	public static void onStop() {
		IAPManager.onStop();
	}

	public static void onDestroy() {
		IAPManager.onDestroy();
	}

	public static void onPause() {
		IAPManager.onPause();
	}

	public static void onResume() {
		IAPManager.onResume();
	}

	public static void restoreData() {
	}

	/**
	 * Asks IAPManager to restore previously bought products.
	 */
	public static void checkProductsState(boolean forceServerSync) {
		IAPManager.RestorePurchases();
	}

	public static void GetPricingInfo() {
		IAPManager.GetPricingInfo();
	}

	public static void GetTMobileGameDescription() {
		IAPManager.GetTMobileGameDescription();
	}

	public static void RequestProduct(String productId) {
		IAPManager.RequestProduct(productId);
		m_bSingleRequest = true;
	}

	public static String GetProductOrderId(String product) {
		return IAPManager.GetProductOrderId(product);
	}

	/**
	 * Translates the game's local product id into the store id and reuses RequestProduct, so both
	 * entry points follow one request path.
	 */
	public static void RequestProductWithLocalId(String localProductid) {
		RequestProduct(IAPManager.getIdbyLocalId(localProductid));
	}

	/**
	 * Implemented in native code; the delegate set up in Initialize forwards each IAPManager
	 * callback to the matching method here.
	 */
	public static native void NativePurchaseResponse(String productId,
			int state);

	public static native void SetIAPList(String[] IAPListIDs, int IAPListLen,
			int tmobileGameId, int tmobileMRCIndex, int tmobileFullGameIndex);

	public static native void SetIAPPricesAndApplicationDesc(String[] prices,
			String appDesc);

	public static native void SetAllIAPProductDetails(String[] Ids,
			String[] localIds, String[] prices, String[] titles,
			String[] descriptions, String currency, String appDescription);

	public static native void callIAPWithNetworkError();

	/**
	 * Reached through the delegate. Ids that getProductById does not recognise are dropped here,
	 * so native code only hears about products IAPManager holds; the debug logs depend on
	 * main.debugging.
	 */
	public static void PurchaseResponse(String productId, int state) {

		IAPManager.IAPProductData product = IAPManager.getProductById(productId);
		if (product == null) {
			if (main.debugging)
				Log.d("IAP", "PurchaseResponse w/ id=" + productId
						+ " -> product unrecognized.");
			return;
		}
		if (main.debugging)
			Log.d("IAP", "PurchaseResponse w/ id=" + productId + " + state="
					+ state);

		// When the token debug build flag is on, a state of 2 also logs the order id fetched
		// through GetProductOrderId.
		if (BuildConfig.m_bEnableIAPTokensDebug) {
			// state 2: product purchased
			if (state == 2) {
				Log.i("IAP",
						"User bought a product! Name: " + productId
								+ " and the Order(Receipt) is:"
								+ GetProductOrderId(productId));
			}
		}

		NativePurchaseResponse(productId, state);
	}

	public static String GetMarketCurrency() {
		return IAPManager.GetMarketCurrency();

	}
}
