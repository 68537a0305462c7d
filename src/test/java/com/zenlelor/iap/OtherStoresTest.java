/*
 * Runs the store start and one purchase of product 1 for store types other than the console's.
 * Each test sets AppConfig.s_iapType after AppConfig.Setup and before the store initialises.
 * startAndBuy returns the engine's NativePurchaseResponse calls, which each test compares with the
 * start replies for products 1 and 3 followed by the purchase reply.
 */
package com.zenlelor.iap;

import static com.zenlelor.iap.StoreTestSupport.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.namcoworks.IAPManagerFMK;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.natives.Engine;

/** The store types of other builds: each runs through its own class to an unpaid answer. */
@RunWith(RobolectricTestRunner.class)
public class OtherStoresTest
{
	/**
	 * The start replies for products 1 and 3, both with state 3; product 2 gets none.
	 */
	private static final List<String> NOTHING_OWNED = Arrays.asList("NativePurchaseResponse[" + ID + "1, 3]", "NativePurchaseResponse[" + ID + "3, 3]");

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
	}

	/** Starts the store as a build whose iap_settings says this type, and asks for product 1. */
	private static List<String> startAndBuy(AppConfig.IAPType type)
	{
		Activity host = StoreTestSupport.host();
		AppConfig.Setup(host);
		// The type is set after Setup and before initialize, so the store starts as the chosen
		// type.
		AppConfig.s_iapType = type;
		StoreTestSupport.initialize();
		IAPManagerFMK.RequestProduct(ID + "1");
		// Idling lets replies posted to the main thread reach the engine before the calls are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return Engine.calls("NativePurchaseResponse");
	}

	@Test
	public void googleAnswersWithoutAccountThenUnpaidThenPaidAndRestores()
	{
		List<String> answers = startAndBuy(AppConfig.IAPType.GOOGLE);

		assertEquals(1, Engine.calls("SetAllIAPProductDetails").size());
		// the first start restores from the store: nothing owned (6); no Google account: state 5
		assertEquals(Arrays.asList("NativePurchaseResponse[" + ID + "1, 6]", "NativePurchaseResponse[" + ID + "3, 6]",
				"NativePurchaseResponse[" + ID + "1, 5]"), answers);

		// Once a Google account is added, the same request is answered with 0 while unpaid and
		// then with 2 once paid.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		Engine.clear();
		IAPManagerFMK.RequestProduct(ID + "1");
		// Payment is turned on between the two requests, so their replies differ.
		BillingService.setPaid(true);
		IAPManagerFMK.RequestProduct(ID + "1");
		assertEquals(Arrays.asList("NativePurchaseResponse[" + ID + "1, 0]", "NativePurchaseResponse[" + ID + "1, 2]"), Engine.calls("NativePurchaseResponse"));
		assertNotNull(IAPManagerFMK.GetProductOrderId(ID + "1"));

		Engine.clear();
		// The restore now reports product 1 as 2 from the paid purchase, while product 3 stays at
		// 6.
		IAPManagerFMK.checkProductsState(true);
		assertEquals(Arrays.asList("NativePurchaseResponse[" + ID + "1, 2]", "NativePurchaseResponse[" + ID + "3, 6]"), Engine.calls("NativePurchaseResponse"));
	}

	@Test
	public void amazonAnswersSilently()
	{
		// Reset so the null check below cannot see a dialog left by an earlier test.
		ShadowAlertDialog.reset();

		assertEquals(Arrays.asList(NOTHING_OWNED.get(0), NOTHING_OWNED.get(1), "NativePurchaseResponse[" + ID + "1, 1]"), startAndBuy(AppConfig.IAPType.AMAZON));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void samsungRestoresAndFails()
	{
		assertEquals(Arrays.asList(NOTHING_OWNED.get(0), NOTHING_OWNED.get(1), "NativePurchaseResponse[" + ID + "1, 1]"), startAndBuy(AppConfig.IAPType.SAMSUNG));
	}

	@Test
	public void tmobileChecksTheDemoFirstThenFails()
	{
		List<String> answers = startAndBuy(AppConfig.IAPType.TMOBILE);

		assertEquals(Arrays.asList(NOTHING_OWNED.get(0), NOTHING_OWNED.get(1), "NativePurchaseResponse[" + ID + "1, 1]"), answers);
		// the MRC index setting is -1: the game update may start
		assertEquals(true, IAPManager.TMobileStartGameUpdate());
	}
}
