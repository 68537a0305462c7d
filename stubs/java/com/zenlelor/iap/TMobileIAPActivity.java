package com.zenlelor.iap;

import android.app.Activity;
import android.widget.RelativeLayout;

/** Stand-in for the T-Mobile store client, which cannot be had here: unpaid, nothing owned. */
public class TMobileIAPActivity
{
	public void Initialize(Activity activity)
	{
	}

	public void setMainLayout(RelativeLayout layout)
	{
	}

	public void MakeRequestPurchase(String productId)
	{
		StoreStandIn.purchaseFailed(productId);
	}

	public void checkProductsState()
	{
		StoreStandIn.reportNotOwned();
	}

	/** The store checks the demo (MRC) state first, then the products; here nothing is owned. */
	public void startMrcScreen()
	{
		StoreStandIn.reportNotOwned();
	}

	public void getPricingInfo()
	{
	}

	public void getAllTMobileInfo()
	{
	}

	public void getGameDescription()
	{
	}
}
