/*
 * Drives the console store through IAPManagerFMK as the engine would. ConsoleService answers the
 * service intents the store has sent, but only when serve() delivers them, so each test controls
 * when the console replies. startOnline initialises the store, serves the two requests it sends at
 * start, and waits for product 3's reply and the USD currency. The tests then buy, restore, price
 * and go offline, checking the engine's recorded calls, the saved counts in the IAP_GAMESTICK
 * preferences and the latest alert dialog.
 */
package com.zenlelor.iap;

import static com.zenlelor.iap.StoreTestSupport.ID;
import static com.zenlelor.iap.StoreTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import java.io.DataOutputStream;

import com.priberio.gamestick.console.ConsoleService;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.IAPManagerFMK;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.natives.Engine;

@RunWith(RobolectricTestRunner.class)
public class GamestickStoreTest
{
	private Activity host;

	@Before
	public void setUp()
	{
		// host() ends the previous test's store, resets the console, launches the game, drains the
		// services started at launch and clears the engine record.
		host = StoreTestSupport.host();
	}

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
	}

	private static boolean told(String call)
	{
		// Searches the whole record, so a matching call from any earlier step of the test also
		// counts.
		return Engine.calls().contains(call);
	}

	private void waitFor(String call) throws InterruptedException
	{
		DrmTestSupport.waitUntil(() -> told(call), 5000);
	}

	/** Starts the store as the engine does and lets the console answer its first requests. */
	private void startOnline() throws InterruptedException
	{
		StoreTestSupport.initialize();
		// Start queues exactly two service intents; serve delivers them to the console and returns
		// that count.
		assertEquals(2, serve());
		// Product 3's reply and then the currency are awaited, so the later assertions see the
		// start's replies complete.
		waitFor("NativePurchaseResponse[" + ID + "3, 3]");
		DrmTestSupport.waitUntil(() -> IAPManagerFMK.GetMarketCurrency().equals("USD"), 5000);
	}

	@Test
	public void initLoadsProductsAsksConsoleAndRestoresOwnedItems() throws Exception
	{
		startOnline();

		assertEquals("SetIAPList[[" + ID + "1, " + ID + "2, " + ID + "3], 3, 0, -1, -1]", Engine.calls("SetIAPList").get(0));
		assertEquals("SetAllIAPProductDetails[[" + ID + "1, " + ID + "2, " + ID + "3], [id1, id2, id3], [0.99, 1.99, 0.99],"
				+ " [Extra lives, Maze pack, Ghost skins], [Three more lives in every game., Ten new mazes., New looks for the ghosts.],  ,  ]",
				Engine.calls("SetAllIAPProductDetails").get(0));
		// the console lists nothing bought: each maintained product is not owned, the other gets no answer
		assertEquals(Arrays.asList("NativePurchaseResponse[" + ID + "1, 3]", "NativePurchaseResponse[" + ID + "3, 3]"),
				Engine.calls("NativePurchaseResponse"));
	}

	@Test
	public void initOfflineRestoresTheSavedCounts() throws Exception
	{
		// A saved count of 1 for product 1; offline, the start reports it as state 2 without
		// asking the console.
		host.getSharedPreferences("IAP_GAMESTICK", Context.MODE_PRIVATE).edit().putInt(ID + "1", 1).commit();
		StoreTestSupport.offline(host);

		StoreTestSupport.initialize();

		assertTrue(told("NativePurchaseResponse[" + ID + "1, 2]"));
		assertTrue(told("NativePurchaseResponse[" + ID + "3, 3]"));

		// an offline purchase leaves nothing pending: the restore after it shows no purchase message
		IAPManagerFMK.RequestProduct(ID + "2");
		// The restore runs directly after the offline purchase, and idle runs whatever both of
		// them posted to the main thread.
		IAPManagerFMK.checkProductsState(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void unpaidPurchaseFailsAndAnUnsoldIdGetsItsOwnState() throws Exception
	{
		startOnline();

		IAPManagerFMK.RequestProduct(ID + "1");
		// The single intent is the purchase. setPaid(true) has not been called, so the purchase
		// ends in state 1 and a Purchase failed dialog.
		assertEquals(1, serve());
		waitFor("NativePurchaseResponse[" + ID + "1, 1]");
		assertEquals("Purchase failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// the console does not sell id 3: no request, state 5
		IAPManagerFMK.RequestProduct(ID + "3");
		assertEquals(0, serve());
		assertTrue(told("NativePurchaseResponse[" + ID + "3, 5]"));
	}

	@Test
	public void paidPurchaseIsCountedAndRestored() throws Exception
	{
		startOnline();
		// Payment is turned on only after start, so the replies from the start stay the unpaid
		// ones.
		ConsoleService.setPaid(true);

		// the engine buys by the local id it was given with the details
		IAPManagerFMK.RequestProductWithLocalId("id1");
		serve();
		waitFor("NativePurchaseResponse[" + ID + "1, 2]");
		// The count is written asynchronously, so the test polls until it reads 1 instead of
		// reading it once.
		DrmTestSupport.waitUntil(() -> host.getSharedPreferences("IAP_GAMESTICK", Context.MODE_PRIVATE).getInt(ID + "1", 0) == 1, 5000);

		// Cleared so the product 1 state 2 found next must come from the restore, not from the
		// purchase.
		Engine.clear();
		IAPManagerFMK.checkProductsState(true);
		serve();
		waitFor("NativePurchaseResponse[" + ID + "3, 3]");
		assertTrue(told("NativePurchaseResponse[" + ID + "1, 2]"));
	}

	@Test
	public void pricesCurrencyAndOrderId() throws Exception
	{
		startOnline();

		IAPManagerFMK.GetPricingInfo();

		// the console's JSON gives the Maze pack's whole-number price as 2
		assertTrue(told("SetIAPPricesAndApplicationDesc[[0.99, 2.00], null]"));
		assertEquals("USD", IAPManagerFMK.GetMarketCurrency());
		// Product 1 was never bought in this test, and its order id reads null.
		assertNull(IAPManagerFMK.GetProductOrderId(ID + "1"));
	}

	@Test
	public void offlinePurchaseShowsTheNetworkErrorAndFails() throws Exception
	{
		startOnline();
		// Goes offline after a normal start, so only the purchase meets the missing network.
		StoreTestSupport.offline(host);

		IAPManagerFMK.RequestProduct(ID + "2");
		shadowOf(Looper.getMainLooper()).idle();

		// The last two calls, in this order: state 1 for product 2, then the network-error
		// callback.
		assertEquals(Arrays.asList("NativePurchaseResponse[" + ID + "2, 1]", "callIAPWithNetworkError[]"),
				Engine.calls().subList(Engine.calls().size() - 2, Engine.calls().size()));
		assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Nothing was queued for the console, so the offline purchase sent no request.
		assertEquals(0, serve());
	}

	@Test
	public void wrongStoreStartWithoutSavedProductsTurnsTheMarketOff() throws Exception
	{
		// settings saved by an earlier install from another store
		DataOutputStream saved = new DataOutputStream(host.openFileOutput("iap_settings.xml", 0));
		for (String kv : new String[] { "iap.type", "GOOGLE", "tmobile.gameid", "0", "tmobile.mrc.index", "-1", "tmobile.fullgame.index", "-1" })
		{
			saved.writeUTF(kv);
		}
		saved.close();

		StoreTestSupport.initialize();

		// With no saved products, the only call is an empty list, the market is switched off, and
		// a later request queues nothing.
		assertEquals(Arrays.asList("SetIAPList[[], 0, 0, -1, -1]"), Engine.calls());
		assertTrue(AppConfig.s_bDisableMarket);
		IAPManagerFMK.RequestProduct(ID + "1");
		assertEquals(0, serve());
	}
}
