package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

/** Stand-in for Google Play in-app billing v2 (the sample's PurchaseObserver): the callbacks. */
public abstract class PurchaseObserver
{
	/**
	 * Both arguments are ignored here; the billing sample keeps them.
	 */
	public PurchaseObserver(Activity activity, Handler handler)
	{
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
