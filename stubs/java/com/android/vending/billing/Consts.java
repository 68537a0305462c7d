package com.android.vending.billing;

/** Stand-in for Google Play in-app billing v2 (the sample's Consts): the states and codes used. */
public class Consts
{
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;

		/** The state stored for a purchase; an unknown number counts as CANCELED. */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
			{
				return CANCELED;
			}
			return values[index];
		}
	}
}
