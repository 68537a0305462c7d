package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.nusdk.NuSdkTestSupport;
import com.zenlelor.nusdk.adbar.AdBar;

import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.natives.Engine;

import standin.server.NuSdkRoutes;

/** The alert window as NUSDKManager drives it: JInitAlertWindow, JShowAlertWindow, BACK, cancel. */
@RunWith(RobolectricTestRunner.class)
public class AlertWindowTest
{
	private main game;
	private RelativeLayout rl;

	/** The started game; the engine calls NUSDKManager.JInitAlertWindow. */
	@Before
	public void initAlertWindow() throws Exception
	{
		game = NuSdkTestSupport.startGame();
		// The panel is the layout the alert window adds its views to.
		rl = (RelativeLayout) game.findViewById(com.zenlelor.namcoworks.R.id.panel);
		NUSDKManager.JInitAlertWindow();
		// Lets the init finish, then drops the dialogs and logs it made, so each test sees only
		// its own.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		ShadowLog.reset();
	}

	@After
	public void endGame()
	{
		NuSdkTestSupport.endGame();
	}

	/** What the engine was told of the alert window's visibility, in order. */
	private static String told()
	{
		// E.g. "[NAWVisibilityChanged[true], NAWVisibilityChanged[false]]" becomes "[[true],
		// [false]]".
		return Engine.calls("NAWVisibilityChanged").toString().replace("NAWVisibilityChanged", "");
	}

	private static boolean logged(String msg)
	{
		return ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.equals(msg));
	}

	private ModalAlertClickHandler handler()
	{
		// Every method is empty; the tests check the dialog and the engine, not the handler.
		return new ModalAlertClickHandler()
		{
			@Override
			public void onModalPositive(DialogInterface dialog)
			{
			}

			@Override
			public void onModalNegative(DialogInterface dialog)
			{
			}

			@Override
			public void onModalNeutral(DialogInterface dialog)
			{
			}
		};
	}

	/** The first visible view of the type; the web view whatever its visibility (its page's end shows it). */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type)
	{
		// A WebView counts even while hidden, because it is only shown once its page has finished.
		if (type.isInstance(v) && (v.getVisibility() == View.VISIBLE || v instanceof WebView))
			return (T) v;
		// A WebView is a ViewGroup too; its inner views are never searched.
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
			// A page is either loaded by URL or, for alerts with only a body, loaded as data;
			// either match counts.
			return w != null && AlertWindow.alertWindowIsShown() && (url.equals(shadowOf(w).getLastLoadedUrl())
				|| (shadowOf(w).getLastLoadData() != null && url.equals(shadowOf(w).getLastLoadData().data)));
		}, 10000);
		WebView w = find(rl, WebView.class);
		WebViewClient client = shadowOf(w).getWebViewClient();
		// Robolectric never loads pages, so the client is told by hand that the page started and
		// finished.
		client.onPageStarted(w, url, null);
		client.onPageFinished(w, url);
		return w;
	}

	private static String web(String url, int timeout)
	{
		// "$BASE" in a URL becomes the base that NuCore_base() returns, as the expected URLs show.
		// A timeout of 0 is what the plain alerts use.
		return "{\"type\":2,\"url\":\"" + url + "\",\"timeout\":" + timeout + ",\"width\":80,\"height\":80,\"pos_x\":10,\"pos_y\":10,\"backgroundcolor\":\"#000000\","
			+ "\"button_close_normal\":\"$BASE/nusdk/img/close.png\",\"button_close_down\":\"$BASE/nusdk/img/close_down.png\"}";
	}

	/** A games list alert with two games. */
	private static final String MNG = "{\"type\":6,\"mng_alert\":{\"mng_image_header\":\"$BASE/nusdk/img/header.png\",\"mng_background\":\"$BASE/nusdk/img/bg.png\",\"mng_bg_flag\":\"2\","
		+ "\"mng_games_title_color\":\"FFCC00\",\"mng_array\":[{\"mng_type\":\"1\",\"mng_image\":\"$BASE/nusdk/img/g1.png\",\"mng_text\":\"Eat dots\",\"mng_info\":\"market://details?id=g1\",\"mng_game_name\":\"Game One\"},"
		+ "{\"mng_type\":\"4\",\"mng_image\":\"$BASE/nusdk/img/g2.png\",\"mng_text\":\"Race\",\"mng_info\":\"2940000\",\"mng_game_name\":\"Game Two\"}]}}";

	/** Waits until the games list with its close button is up. */
	private NAWMngView mngShowing() throws InterruptedException
	{
		// The list must be up and the close button (id 2) attached, not just created.
		DrmTestSupport.waitUntil(() -> find(rl, ListView.class) != null && find(rl, NAWMngView.class).findViewById(2) != null
			&& find(rl, NAWMngView.class).findViewById(2).getParent() != null, 10000);
		return find(rl, NAWMngView.class);
	}

	/** BACK as the game view hands it on (mainGLSurfaceView -> NUSDKManager.HandleBackKey); the alert window takes it. */
	private void back()
	{
		assertTrue(game.mGLView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
	}

	private void skip(WebView w)
	{
		// The skip button is the first visible Button in the web view's parent.
		find((View) w.getParent(), Button.class).performClick();
	}

	@Test
	public void eachAlertOfTheGroupIsShownInTurn() throws Exception
	{
		NuSdkRoutes.setAlerts(5, "[{\"type\":1,\"title\":\"News\",\"body\":\"A new maze\",\"buttons\":[{\"label\":\"OK_BUTTON\",\"type\":1},{\"label\":\"Later\",\"type\":2}]},"
			+ web("$BASE/nusdk/page/offer", 0) + "," + MNG + "," + web("iga://bonus", 0) + "]");
		NUSDKManager.JInitNamcoBar(2, 8);
		shadowOf(Looper.getMainLooper()).idle();
		NUSDKManager.JShowNamcoBar(true, 2, 8);
		shadowOf(Looper.getMainLooper()).idle();
		NUSDKManager.JShowAlertWindow(5);

		// 1: modal dialog with its buttons; the button reaches the handler, the dismissal the game
		DrmTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new maze", shadowOf(dialog).getMessage().toString());
		// The "OK_BUTTON" label is shown as "OK".
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertFalse(AdBar.isAdVisible()); // the bar makes way for the alert
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// 2: web page; its skip button hides it and the listener hears so
		String offer = NuCore_base() + "/nusdk/page/offer";
		skip(webViewShowing(offer));

		// 3: the games list with its rows; a row opens its store page, close hides the list
		mngShowing();
		ListView list = find(rl, ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the entry whose mng_info is a market URL, so its click starts that store
		// intent.
		list.performItemClick(null, 0, 0);
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals("market://details?id=g1", store.getDataString());
		find(rl, NAWMngView.class).findViewById(2).performClick();

		// 4: an in-game action link reaches the listener
		DrmTestSupport.waitUntil(() -> logged("InGameAction received: bonus"), 10000);
		DrmTestSupport.waitUntil(() -> !AlertWindow.isUpdating(), 10000);
		assertTrue(logged("NAW click <YES>"));
		// The engine is told shown and then hidden three times in all.
		assertEquals("[[true], [false], [true], [false], [true], [false]]", told());
		// The bar that made way for the alerts is back once the group has ended.
		assertTrue(AdBar.isAdVisible());
	}

	private static String NuCore_base()
	{
		// E.g. "X/nusdk/sdr" gives "X", the base that "$BASE" stands for.
		return System.getProperty("nusdk.sdr").replace("/nusdk/sdr", "");
	}

	@Test
	public void backTimeoutAndStopAllCloseAlerts() throws Exception
	{
		String base = NuCore_base();
		NuSdkRoutes.setAlerts(6, "[{\"type\":3,\"body\":\"<b>Double points!</b>\",\"width\":50,\"height\":50}]");
		// Only page a has a timeout (1); b and c use 0.
		NuSdkRoutes.setAlerts(7, "[" + web("$BASE/nusdk/page/a", 1) + "," + web("$BASE/nusdk/page/b", 0) + "," + web("$BASE/nusdk/page/c", 0) + "]");

		// BACK (mainGLSurfaceView -> NUSDKManager.HandleBackKey) closes the in-game alert
		NUSDKManager.JShowAlertWindow(6);
		// A body-only alert loads its body wrapped in html tags as data, not a URL.
		webViewShowing("<html><b>Double points!</b></html>");
		back();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AlertWindow.alertWindowIsShown());
		assertEquals("[[true], [false]]", told());
		Engine.clear();
		// Time for the cancelled fetch to end before the next group starts.
		Thread.sleep(300); // the cancelled fetch winds down
		shadowOf(Looper.getMainLooper()).idle();

		// a timed-out alert hides and the next one follows; JCancelAlertWindow ends the rest
		NUSDKManager.JShowAlertWindow(7);
		webViewShowing(base + "/nusdk/page/a");
		// At most 40 rounds of 100 ms of looper time, about 4 s, for a's timeout to hide it.
		for (int i = 0; i < 40 && !told().contains("false"); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		WebView w = webViewShowing(base + "/nusdk/page/b");
		NUSDKManager.JCancelAlertWindow();
		DrmTestSupport.waitUntil(() -> !AlertWindow.isUpdating() && !AlertWindow.alertWindowIsShown(), 10000);
		// Lets any late task run, so a move on to page c would show before the check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// b is still the last page loaded: the cancel did not go on to c.
		assertEquals(base + "/nusdk/page/b", shadowOf(w).getLastLoadedUrl());
		// a shown and hidden, then b shown and hidden; c was never shown.
		assertEquals("[[true], [false], [true], [false]]", told());
	}

	@Test
	public void alertsWithoutSomeOfTheirPartsStillShowInTurn() throws Exception
	{
		// a games list without its list, a web alert with a timeout, a skip alert with a body and
		// no page, a games list and an in-game alert without a height
		NuSdkRoutes.setAlerts(9, "[{\"type\":6}," + web("$BASE/nusdk/page/timed", 30) + ",{\"type\":2,\"body\":\"Bonus!\"},"
			+ MNG.replace("{\"type\":6,", "{\"type\":6,\"width\":80,") + ",{\"type\":3,\"body\":\"Short\",\"width\":50}]");
		NUSDKManager.JShowAlertWindow(9);
		// closed before its timeout: its timer leaves the next alert alone
		skip(webViewShowing(NuCore_base() + "/nusdk/page/timed"));
		skip(webViewShowing("<html>Bonus!</html>"));
		NAWMngView games = mngShowing();
		// A height is worked out even though the alert gives none.
		assertTrue(games.getLayoutParams().height > 0);
		games.findViewById(2).performClick();
		WebView w = webViewShowing("<html>Short</html>");
		// The in-game alert without a height still gets one above zero.
		assertTrue(((View) w.getParent()).getLayoutParams().height > 0);
		back();
		DrmTestSupport.waitUntil(() -> !AlertWindow.isUpdating(), 10000);
	}

	@Test
	public void aShowDuringAGroupTakesItsPlace() throws Exception
	{
		NuSdkRoutes.setAlerts(10, "[" + web("$BASE/nusdk/page/first", 0) + "]");
		NuSdkRoutes.setAlerts(11, "[" + web("$BASE/nusdk/page/second", 0) + "]");
		NUSDKManager.JShowAlertWindow(10);
		webViewShowing(NuCore_base() + "/nusdk/page/first");
		NUSDKManager.JShowAlertWindow(11);
		webViewShowing(NuCore_base() + "/nusdk/page/second");
		// BACK ends the group now shown and takes its views away
		back();
		// Waits until no WebView is left in the panel, not just until the window reports hidden.
		DrmTestSupport.waitUntil(() -> !AlertWindow.isUpdating() && find(rl, WebView.class) == null, 10000);
	}

	@Test
	public void anEmptyReplyShowsTheConnectionProblemDialog() throws Exception
	{
		NuSdkRoutes.setAlerts(8, "[]");
		// An empty alert list from the server is taken as a connection problem.
		AlertWindow.getAlerts(rl, handler(), 8, 0, 0, true);
		DrmTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("There was a problem with your Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
