package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google Play in-app billing v2 (the sample's purchase database with the lookups
 * the game adds): each product's last purchase state and order id, kept in the app's private
 * preferences.
 */
public class PurchaseDatabase
{
	private final SharedPreferences mStore;

	public PurchaseDatabase(Context context)
	{
		mStore = context.getSharedPreferences("purchase.db", Context.MODE_PRIVATE);
	}

	void insertOrder(String orderId, String productId, Consts.PurchaseState state)
	{
		mStore.edit().putInt(productId, state.ordinal()).putString(productId + ".order", orderId).commit();
	}

	/** -1: no record of the product. */
	public int getPurchaseState(String productId)
	{
		return mStore.getInt(productId, -1);
	}

	public String getPurchaseOrderId(String productId)
	{
		return mStore.getString(productId + ".order", null);
	}

	/**
	 * Does nothing here; the sample's close shuts its SQLite database.
	 */
	public void close()
	{
	}
}
