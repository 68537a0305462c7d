package com.zenlelor.iap;

import android.app.Activity;

/** Stand-in for the Amazon store client, which cannot be had here: unpaid, nothing owned. */
public class AmazonIAPActivity
{
	public AmazonIAPActivity(Activity activity)
	{
	}

	public void RegisterObserver()
	{
	}

	public void UnregisterObserver()
	{
	}

	/** The user id answer starts the restore in the store; here nothing is owned. */
	public void InitiateGetUserIdRequest()
	{
		StoreStandIn.reportNotOwned();
	}

	public void checkProductsState()
	{
		StoreStandIn.reportNotOwned();
	}

	public void getPricingInfo()
	{
	}

	public void initProductInfos()
	{
	}

	public void MakeRequestPurchase(String productId)
	{
		StoreStandIn.purchaseFailed(productId);
	}
}
