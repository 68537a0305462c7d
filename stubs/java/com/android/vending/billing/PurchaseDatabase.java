package com.android.vending.billing;

import android.content.Context;

/**
 * Stand-in for Google Play in-app billing v2 (the sample's purchase database with the lookups
 * the game adds). Nothing is bought here, so it holds no record.
 */
public class PurchaseDatabase
{
	public PurchaseDatabase(Context context)
	{
	}

	/** -1: no record of the product. */
	public int getPurchaseState(String productId)
	{
		return -1;
	}

	public String getPurchaseOrderId(String productId)
	{
		return null;
	}

	public void close()
	{
	}
}
