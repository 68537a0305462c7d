package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the Samsung store client, which cannot be had here: unpaid, nothing owned. */
public class SamsungIAPActivity
{
	public void Initialize(Activity activity)
	{
	}

	public void restoreDatabase(IAPManager.RestoreRequestType type)
	{
		StoreStandIn.reportNotOwned();
	}

	public void makeRequestPurchase(String productId)
	{
		StoreStandIn.purchaseFailed(productId);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onResume()
	{
	}

	public void Cleanup()
	{
	}

	public void getPricingInfo()
	{
	}

	public void initProductInfos()
	{
	}
}
