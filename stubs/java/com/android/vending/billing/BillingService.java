package com.android.vending.billing;

import android.content.Context;

/**
 * Stand-in for Google Play in-app billing v2 (the sample's BillingService), which cannot be had
 * here. It answers as a device without the Play Store: billing is not supported and no request
 * is sent.
 */
public class BillingService
{
	public class RequestPurchase
	{
		public String mProductId;
	}

	public class RestoreTransactions
	{
	}

	public void setContext(Context context)
	{
	}

	public boolean checkBillingSupported()
	{
		return false;
	}

	public boolean restoreTransactions()
	{
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		return false;
	}

	public void unbind()
	{
	}
}
