package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.nusdk.NuSdkTestSupport;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.NuSdkRoutes;

/** The alert window as NUSDKManager drives it: JInitAlertWindow, JShowAlertWindow, BACK, cancel. */
@RunWith(RobolectricTestRunner.class)
public class AlertWindowTest
{
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private Activity activity;
	private RelativeLayout rl;

	@Before
	public void initAlertWindow() throws Exception
	{
		activity = NuSdkTestSupport.activityWithLayout();
		rl = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		NuSdkTestSupport.initCore(activity);
		AlertWindow.stopAll();
		AlertWindow.init(activity, true);
		AlertWindow.changeOwner(activity);
		AlertWindow.setDialogOnDismissListener(d -> heard.add("dismissed"));
		AlertWindow.setInGameActionListener(new AlertWindowListener()
		{
			@Override
			public void onInGameActionReceived(String inGameAction)
			{
				heard.add("action " + inGameAction);
			}

			@Override
			public void onAlertVisibilityChanged(boolean isAlertVisible)
			{
				heard.add("visible " + isAlertVisible);
			}
		});
		ShadowAlertDialog.reset();
	}

	private ModalAlertClickHandler handler()
	{
		return new ModalAlertClickHandler()
		{
			@Override
			public void onModalPositive(DialogInterface dialog)
			{
				heard.add("yes");
			}

			@Override
			public void onModalNegative(DialogInterface dialog)
			{
				heard.add("no");
			}

			@Override
			public void onModalNeutral(DialogInterface dialog)
			{
				heard.add("cancel");
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type)
	{
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
			return (T) v;
		if (v instanceof ViewGroup && !(v instanceof WebView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private WebView webViewShowing(String url) throws InterruptedException
	{
		DrmTestSupport.waitUntil(() -> {
			WebView w = find(rl, WebView.class);
			return w != null && AlertWindow.alertWindowIsShown() && (url.equals(shadowOf(w).getLastLoadedUrl())
				|| (shadowOf(w).getLastLoadData() != null && url.equals(shadowOf(w).getLastLoadData().data)));
		}, 10000);
		WebView w = find(rl, WebView.class);
		WebViewClient client = shadowOf(w).getWebViewClient();
		client.onPageStarted(w, url, null);
		client.onPageFinished(w, url);
		return w;
	}

	private static String web(String url, int timeout)
	{
		return "{\"type\":2,\"url\":\"" + url + "\",\"timeout\":" + timeout + ",\"width\":80,\"height\":80,\"pos_x\":10,\"pos_y\":10,\"backgroundcolor\":\"#000000\","
			+ "\"button_close_normal\":\"$BASE/nusdk/img/close.png\",\"button_close_down\":\"$BASE/nusdk/img/close_down.png\"}";
	}

	@Test
	public void eachAlertOfTheGroupIsShownInTurn() throws Exception
	{
		String mng = "{\"type\":6,\"mng_alert\":{\"mng_image_header\":\"$BASE/nusdk/img/header.png\",\"mng_background\":\"$BASE/nusdk/img/bg.png\",\"mng_bg_flag\":\"2\","
			+ "\"mng_games_title_color\":\"FFCC00\",\"mng_array\":[{\"mng_type\":\"1\",\"mng_image\":\"$BASE/nusdk/img/g1.png\",\"mng_text\":\"Eat dots\",\"mng_info\":\"market://details?id=g1\",\"mng_game_name\":\"Game One\"},"
			+ "{\"mng_type\":\"4\",\"mng_image\":\"$BASE/nusdk/img/g2.png\",\"mng_text\":\"Race\",\"mng_info\":\"2940000\",\"mng_game_name\":\"Game Two\"}]}}";
		NuSdkRoutes.setAlerts(5, "[{\"type\":1,\"title\":\"News\",\"body\":\"A new maze\",\"buttons\":[{\"label\":\"OK_BUTTON\",\"type\":1},{\"label\":\"Later\",\"type\":2}]},"
			+ web("$BASE/nusdk/page/offer", 0) + "," + mng + "," + web("iga://bonus", 0) + "]");
		AlertWindow.getAlerts(rl, handler(), 5, 0, 0);

		// 1: modal dialog with its buttons; the button reaches the handler, the dismissal the game
		DrmTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new maze", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// 2: web page; its skip button hides it and the listener hears so
		String offer = NuCore_base() + "/nusdk/page/offer";
		webViewShowing(offer);
		find((View) find(rl, WebView.class).getParent(), Button.class).performClick();

		// 3: the games list with its rows; a row opens its store page, close hides the list
		DrmTestSupport.waitUntil(() -> find(rl, ListView.class) != null && find(rl, NAWMngView.class).findViewById(2) != null
			&& find(rl, NAWMngView.class).findViewById(2).getParent() != null, 10000);
		ListView list = find(rl, ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=g1", store.getDataString());
		find(rl, NAWMngView.class).findViewById(2).performClick();

		// 4: an in-game action link reaches the listener
		DrmTestSupport.waitUntil(() -> heard.contains("action bonus"), 10000);
		DrmTestSupport.waitUntil(() -> !AlertWindow.isUpdating(), 10000);
		assertEquals("[visible true, yes, dismissed, visible true, visible false, visible true, visible false, action bonus]", heard.toString());
	}

	private static String NuCore_base()
	{
		return System.getProperty("nusdk.sdr").replace("/nusdk/sdr", "");
	}

	@Test
	public void backTimeoutAndStopAllCloseAlerts() throws Exception
	{
		String base = NuCore_base();
		NuSdkRoutes.setAlerts(6, "[{\"type\":3,\"body\":\"<b>Double points!</b>\",\"width\":50,\"height\":50}]");
		NuSdkRoutes.setAlerts(7, "[" + web("$BASE/nusdk/page/a", 1) + "," + web("$BASE/nusdk/page/b", 0) + "," + web("$BASE/nusdk/page/c", 0) + "]");

		// BACK (mainGLSurfaceView -> NUSDKManager.HandleBackKey) closes the in-game alert
		AlertWindow.getAlerts(rl, handler(), 6, 0, 0);
		webViewShowing("<html><b>Double points!</b></html>");
		assertTrue(AlertWindow.handleBackButton());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AlertWindow.alertWindowIsShown());
		assertEquals("[visible true, visible false]", heard.toString());
		heard.clear();
		Thread.sleep(300); // the cancelled fetch winds down
		shadowOf(Looper.getMainLooper()).idle();

		// a timed-out alert hides and the next one follows; stopAll (JCancelAlertWindow) ends the rest
		AlertWindow.getAlerts(rl, handler(), 7, 0, 0);
		webViewShowing(base + "/nusdk/page/a");
		for (int i = 0; i < 40 && !heard.contains("visible false"); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		WebView w = webViewShowing(base + "/nusdk/page/b");
		AlertWindow.stopAll();
		DrmTestSupport.waitUntil(() -> !AlertWindow.isUpdating() && !AlertWindow.alertWindowIsShown(), 10000);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(base + "/nusdk/page/b", shadowOf(w).getLastLoadedUrl());
		assertEquals("[visible true, visible false, visible true, visible false]", heard.toString());
	}

	@Test
	public void anEmptyReplyShowsTheConnectionProblemDialog() throws Exception
	{
		NuSdkRoutes.setAlerts(8, "[]");
		AlertWindow.getAlerts(rl, handler(), 8, 0, 0, true);
		DrmTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("There was a problem with your Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
