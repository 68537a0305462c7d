package com.zenlelor.tokens;

import static org.junit.Assert.assertEquals;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.GameTestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.natives.Engine;
import standin.server.TokensRoutes;

/** The engine's token wallet and receipt requests, signed, to the stand-in server and back. */
@RunWith(RobolectricTestRunner.class)
public class TokensTest
{
	@Before
	public void setUp() throws Exception
	{
		// Routes go in before the game launches.
		TokensRoutes.install();
		GameTestSupport.launch();
	}

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
	}

	/** What the request's worker thread told the engine last: the server's reply or a failure. */
	private static String answer() throws InterruptedException
	{
		// Either reply ends the wait; nothing for 5 s fails the test.
		DrmTestSupport.waitUntil(() -> !Engine.calls("nativeProcessResponse").isEmpty() || !Engine.calls("nativeRequestFailed").isEmpty(), 5000);
		List<String> calls = Engine.calls();
		// Cleared so the next request's answer cannot match this one.
		Engine.clear();
		// The worker's reply is the engine's last call.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void walletGiftAndTokenUseComeBackAsTheWallet() throws Exception
	{
		Engine.clear();
		TokensBalanceWrapper.JTokensBalanceDoRequest(2);
		assertEquals("nativeProcessResponse[{\"success\":true,\"balance\":0}]", answer());
		TokensBalanceWrapper.JTokensBalanceDoRequest(1);
		// The wallet holds server state: 0 before action 1, 10 after.
		assertEquals("nativeProcessResponse[{\"success\":true,\"balance\":10}]", answer());
		// the engine's offline count (none used) is sent and signed
		TokensBalanceWrapper.JTokensBalanceDoRequest(6);
		assertEquals("nativeProcessResponse[{\"success\":true,\"balance\":10}]", answer());
	}

	@Test
	public void receiptCheckSendsTheHashedReceiptAndCreditsItsAmount() throws Exception
	{
		Engine.clear();
		ReceiptVerifyWrapper.JReceiptVerifyDoRequest("offer_id=127&receipt=order-42&amount=5");
		assertEquals("nativeProcessResponse[{\"success\":true,\"balance\":5}]", answer());
		// without an amount, none is signed
		ReceiptVerifyWrapper.JReceiptVerifyDoRequest("offer_id=127&receipt=order-43");
		// The second receipt credits nothing, so the balance stays 5.
		assertEquals("nativeProcessResponse[{\"success\":true,\"balance\":5}]", answer());
	}

	@Test
	public void serverErrorsReachTheEngineAsFailedRequests() throws Exception
	{
		Engine.clear();
		// the debug action asks for no page; a receipt check without a receipt is refused
		TokensBalanceWrapper.JTokensBalanceDoRequest(7);
		assertEquals("nativeRequestFailed[]", answer());
		ReceiptVerifyWrapper.JReceiptVerifyDoRequest("offer_id=127&receipt=");
		assertEquals("nativeRequestFailed[]", answer());
	}
}
