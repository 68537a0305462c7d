package com.android.vending.billing;

/**
 * Stand-in for Google Play in-app billing v2 (the sample's ResponseHandler): keeps the one
 * registered observer; the stand-in billing service never answers it.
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
}
