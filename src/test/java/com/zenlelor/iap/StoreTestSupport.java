package com.zenlelor.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.priberio.gamestick.console.ConsoleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.natives.Engine;

/** Shared steps of the store tests: the start as IAPManagerFMK makes it, and the console's part. */
public final class StoreTestSupport
{
	public static final String ID = "com.vellafen.gamestick.pacmantournaments.id";

	private StoreTestSupport()
	{
	}

	/** IAPManagerFMK's delegate: what it hands to the engine, recorded under the native's name. */
	static class Fmk implements IAPManager.ResponseDelegate
	{
		public void PurchaseResponse(String productId, int state)
		{
			// IAPManagerFMK drops ids it does not know
			if (IAPManager.getProductById(productId) != null)
			{
				Engine.record("NativePurchaseResponse", productId, state);
			}
		}

		public void callIAPWithNetworkError()
		{
			Engine.record("callIAPWithNetworkError");
		}

		public void setIAPList(String[] ids, int len, int gameId, int mrcIndex, int fullGameIndex)
		{
			Engine.record("SetIAPList", ids, len, gameId, mrcIndex, fullGameIndex);
		}

		public void setIAPPricesAndApplicationDesc(String[] prices, String appDesc)
		{
			Engine.record("SetIAPPricesAndApplicationDesc", prices, appDesc);
		}

		public void setAllIAPProductDetails(String[] ids, String[] localIds, String[] prices, String[] titles, String[] descriptions, String currency, String appDesc)
		{
			Engine.record("SetAllIAPProductDetails", ids, localIds, prices, titles, descriptions, currency, appDesc);
		}

		public void setPurchaseFailedText(String error)
		{
		}
	}

	/** A fresh game activity with the store's static state and the console reset. */
	public static Activity host()
	{
		IAPManager.onDestroy();
		AppConfig.s_bDisableMarket = false;
		ConsoleService.reset();
		Engine.clear();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		IAPManager.onCreate(host);
		return host;
	}

	/** IAPManagerFMK.Initialize, as the engine starts it. */
	public static void initialize()
	{
		IAPManager.setResponseDelegate(new Fmk());
		IAPManager.Init(false);
		IAPManager.setDebugEnabled(false);
	}

	/** The console answers the service intents sent so far (the system would deliver them). */
	public static int serve()
	{
		ConsoleService console = Robolectric.setupService(ConsoleService.class);
		int served = 0;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; served++)
		{
			console.onStartCommand(i, 0, served);
		}
		return served;
	}

	public static void offline(Activity host)
	{
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}
}
