package com.zenlelor.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.priberio.gamestick.console.ConsoleService;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.namcoworks.main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.natives.Engine;

/** Shared steps of the store tests: the game started, the engine's store calls, the console's part. */
public final class StoreTestSupport
{
	/**
	 * The prefix of every product id. Tests append 1, 2 or 3.
	 */
	public static final String ID = "com.vellafen.gamestick.pacmantournaments.id";

	private StoreTestSupport()
	{
	}

	/** The game started from the launcher, with the store's static state and the console reset. */
	public static Activity host()
	{
		// the store's state is static, as in the game's one process: end the last test's store
		IAPManager.onDestroy();
		// Without this, a test that switched the market off would leave it off for the next test.
		AppConfig.s_bDisableMarket = false;
		ConsoleService.reset();
		BillingService.setPaid(false);
		main game = GameTestSupport.launch().get();
		// the services the game starts at launch are not the console's
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The empty loop drains the queue, so serve() counts only the store's own intents.
		while (app.getNextStartedService() != null)
		{
		}
		Engine.clear();
		return game;
	}

	/** main.InitIAPManager, as the engine calls it; it posts the store's start to the UI thread. */
	public static void initialize()
	{
		main.InitIAPManager();
		// Idling runs the posted store start before the test checks the log.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The console answers the service intents sent so far (the system would deliver them). */
	public static int serve()
	{
		// A fresh console each call. The running count is passed as the start id.
		ConsoleService console = Robolectric.setupService(ConsoleService.class);
		int served = 0;
		// Each intent is taken only once, so a second serve() returns 0 unless the store has sent
		// more.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; served++)
		{
			console.onStartCommand(i, 0, served);
		}
		return served;
	}

	public static void offline(Activity host)
	{
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info for both types leaves the device with no network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}
}
