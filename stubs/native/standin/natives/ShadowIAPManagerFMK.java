package standin.natives;

import com.zenlelor.namcoworks.IAPManagerFMK;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of IAPManagerFMK: records each native call. */
@Implements(IAPManagerFMK.class)
public class ShadowIAPManagerFMK
{
	@Implementation
	protected static void NativePurchaseResponse(String productId, int state)
	{
		Engine.record("NativePurchaseResponse", productId, state);
	}

	@Implementation
	protected static void SetIAPList(String[] IAPListIDs, int IAPListLen, int tmobileGameId, int tmobileMRCIndex, int tmobileFullGameIndex)
	{
		Engine.record("SetIAPList", IAPListIDs, IAPListLen, tmobileGameId, tmobileMRCIndex, tmobileFullGameIndex);
	}

	@Implementation
	protected static void SetIAPPricesAndApplicationDesc(String[] prices, String appDesc)
	{
		Engine.record("SetIAPPricesAndApplicationDesc", prices, appDesc);
	}

	@Implementation
	protected static void SetAllIAPProductDetails(String[] Ids, String[] localIds, String[] prices, String[] titles, String[] descriptions, String currency, String appDescription)
	{
		Engine.record("SetAllIAPProductDetails", Ids, localIds, prices, titles, descriptions, currency, appDescription);
	}

	@Implementation
	protected static void callIAPWithNetworkError()
	{
		Engine.record("callIAPWithNetworkError");
	}
}
