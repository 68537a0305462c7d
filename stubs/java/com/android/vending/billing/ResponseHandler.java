package com.android.vending.billing;

/**
 * Stand-in for Google Play in-app billing v2 (the sample's ResponseHandler): keeps the one
 * registered observer and hands it the billing service's answers.
 */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		sPurchaseObserver = null;
	}

	private static synchronized PurchaseObserver observer()
	{
		return sPurchaseObserver;
	}

	static void checkBillingSupportedResponse(boolean supported)
	{
		PurchaseObserver observer = observer();
		if (observer != null)
		{
			observer.onBillingSupported(supported);
		}
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = observer();
		if (observer != null)
		{
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = observer();
		if (observer != null)
		{
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	static void purchaseResponse(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
	{
		PurchaseObserver observer = observer();
		if (observer != null)
		{
			observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
		}
	}
}
