package com.android.vending.billing;

import java.util.function.Consumer;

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

	/** Hands an answer to the registered observer; with none registered it is dropped. */
	private static void tell(Consumer<PurchaseObserver> answer)
	{
		PurchaseObserver observer;
		synchronized (ResponseHandler.class)
		{
			observer = sPurchaseObserver;
		}
		if (observer != null)
		{
			answer.accept(observer);
		}
	}

	static void checkBillingSupportedResponse(boolean supported)
	{
		tell(observer -> observer.onBillingSupported(supported));
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
	{
		tell(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
	{
		tell(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	/**
	 * Unlike the sample, stores nothing in PurchaseDatabase and calls the observer directly, not
	 * through its handler.
	 */
	static void purchaseResponse(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
	{
		tell(observer -> observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload));
	}
}
