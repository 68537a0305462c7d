package com.android.vending.billing;

import android.content.Context;

/**
 * Stand-in for Google Play in-app billing v2 (the sample's BillingService), which cannot be had
 * here. It answers as a store that is there: billing is supported, and each answer goes at once to
 * the observer registered with ResponseHandler. The user does not pay (a purchase is canceled by
 * the user) unless a test calls {@link #setPaid}; a paid purchase is kept in PurchaseDatabase,
 * which a restore leaves as it is (the store holds nothing else).
 */
public class BillingService
{
	private static boolean paid;
	private static int orders;

	private Context mContext;

	public class RequestPurchase
	{
		public String mProductId;
	}

	public class RestoreTransactions
	{
	}

	/** Only a test's own call makes a purchase go through. */
	public static synchronized void setPaid(boolean isPaid)
	{
		paid = isPaid;
	}

	/** An order id for a paid purchase; null when the user does not pay. */
	private static synchronized String nextOrderId()
	{
		return paid ? "order-" + (++orders) : null;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	public boolean checkBillingSupported()
	{
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean restoreTransactions()
	{
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		RequestPurchase request = new RequestPurchase();
		request.mProductId = productId;
		String orderId = nextOrderId();
		if (orderId == null)
		{
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
			return true;
		}
		new PurchaseDatabase(mContext).insertOrder(orderId, productId, Consts.PurchaseState.PURCHASED);
		ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId, 1, System.currentTimeMillis(), developerPayload);
		return true;
	}

	/**
	 * Empty here; the sample's unbind releases its binding to the store's service.
	 */
	public void unbind()
	{
	}
}
