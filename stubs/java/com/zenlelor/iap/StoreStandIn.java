package com.zenlelor.iap;

/**
 * Shared answers of the stand-ins for the Amazon, Samsung and T-Mobile stores, which cannot be
 * had here: nothing is owned and every purchase fails.
 */
final class StoreStandIn
{
	private StoreStandIn()
	{
	}

	/** Each maintained product is reported as not owned, as a store with no purchases would. */
	static void reportNotOwned()
	{
		for (IAPManager.IAPProductData product : IAPManager.getProducts())
		{
			if (product.isMaintained)
			{
				// 3: not owned, as GamestickIAPActivity reports it
				IAPManager.PurchaseResponse(product.id, 3);
			}
		}
	}

	static void purchaseFailed(String productId)
	{
		IAPManager.PurchaseResponse(productId, IAPManager.CBPURCHASE_FAILED);
	}
}
