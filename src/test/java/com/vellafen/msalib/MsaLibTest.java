/*
 * Robolectric tests that drive the online service library the way the game and its engine do. Each
 * test launches the game activity and has the renderer call JInitMsaLib against the address from
 * MsaRoutes.install. The test then calls MsaJniInterface statics, or plays links into the page
 * activity's WebViewClient. It checks the engine calls recorded by Engine, the requests recorded
 * by MsaRoutes and the library's database. Static library state and the database outlive a test,
 * so init resets the flags and empties the tables before each launch. openPage must follow a call
 * that asked the game activity to start MsaMainActivity, because it consumes that start request.
 */
package com.vellafen.msalib;

import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellafen.msalib.data.MsaSqlClient;
import com.vellafen.msalib.profile.MsaProfileManager;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.namcoworks.main;
import com.zenlelor.namcoworks.mainRenderer;
import com.zenlelor.nusdk.core.NuCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.natives.Engine;
import standin.server.MsaRoutes;

/** The online service library's jobs, from the engine's JInitMsaLib and the game's pause, then each from the MsaJniInterface statics the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class MsaLibTest
{
	private ActivityController<main> controller;
	private Activity game;

	/** The game started, its engine calls JInitMsaLib after nativeInit; waits for the library's start-up load. */
	@Before
	public void init() throws Exception
	{
		// These statics persist from one test to the next in the same JVM, so both are reset
		// before the game starts; a page count or login flag left over from an earlier test would
		// otherwise carry into this one.
		MsaMainActivity.m_WebviewsCounter = 0;
		MsaJniInterface.m_bLoggingIn = false;
		// The address returned here is the one JInitMsaLib gets below, so every library request
		// goes to the routes MsaRoutes records.
		String address = MsaRoutes.install();
		// Emptied before the launch so the start-up load below runs as on a fresh install; on the
		// first test the library has no context yet and this does nothing.
		emptyTheDatabase();
		// the service kit's init tries once: no retry thread outlives the test
		NuCore.SetNuCoreRetryDelay(-1);
		// The launch and one drawn frame get the game running before Engine.clear(), so later
		// checks see only calls made from JInitMsaLib onward; initRegisters… expects exactly one
		// nativeInit among them.
		controller = GameTestSupport.launch();
		game = controller.get();
		GameTestSupport.drawFrames(controller.get(), 1);
		Engine.clear();
		mainRenderer.JInitMsaLib(address, "1", "1");
		// waitUntil idles the main looper in 50 ms steps, so worker-thread results posted there
		// are delivered while it waits.
		waitUntil(MsaLib::serverDataReceived, 10000);
	}

	/** The library's database stays open between tests (static): empty it as a fresh install. */
	static void emptyTheDatabase()
	{
		// Without a context there is no library database to reach, so it returns before touching
		// MsaSqlClient.
		if (MsaLib.getContext() == null)
		{
			return;
		}
		SQLiteDatabase db = MsaSqlClient.getInstance(false).getWritableDatabase();
		// Lists the library's own tables only, skipping Android's and SQLite's internal ones;
		// profileVersion is left out and so keeps its rows.
		try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%' AND name <> 'profileVersion'", null))
		{
			while (c.moveToNext())
			{
				// The table names come from sqlite_master, and DELETE removes the rows while the
				// schema stays, so the library sees empty tables rather than missing ones.
				db.execSQL("DELETE FROM " + c.getString(0));
			}
		}
	}

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
	}

	@Test
	public void initRegistersTheDeviceAndLoadsTheStartUpData()
	{
		// init cleared Engine just before JInitMsaLib, so this is the whole list of engine calls
		// from start-up.
		assertEquals(List.of("nativeInit[]"), Engine.calls());
		assertEquals(1, MsaRoutes.requests("CreatePlayer").size());
		assertTrue(MsaRoutes.requests("CreatePlayer").get(0).contains("\"permanentAccount\":\"3\""));
		// A device player id was handed out, yet the identifier below stays 0 because no account
		// is logged in.
		assertTrue(MsaLib.getMyProfile().getNotRegisteredPlayerId() > 0);
		assertEquals(1, MsaRoutes.requests("AggregateStartUp").size());
		assertEquals(0, MsaLib.getMyProfile().getIdentifier());
	}

	@Test
	public void registerUserLogsInOrReportsTheServerError() throws Exception
	{
		// The first registration of "Pac" succeeds; -1 from getLastRegisterError stands for no
		// error.
		MsaJniInterface.registerUser("Pac");
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		assertEquals("[nativeCallbackLogin[true]]", Engine.calls("nativeCallbackLogin").toString());
		assertEquals("Pac", MsaRoutes.player(MsaLib.getMyProfile().getIdentifier()).getString("nickname"));
		assertEquals(-1, MsaJniInterface.getLastRegisterError());

		// Cleared so the wait below sees only the second registration's callback; "Pac" is now
		// taken, the login fails, and the error code becomes 0.
		Engine.clear();
		MsaJniInterface.registerUser("Pac");
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		assertEquals("[nativeCallbackLogin[false]]", Engine.calls("nativeCallbackLogin").toString());
		assertEquals(0, MsaJniInterface.getLastRegisterError());
	}

	@Test
	public void chooseAccountPageLogsInWithEmailAndPasswordAndListsTheProfile() throws Exception
	{
		MsaRoutes.addAccount("ace@example.org", "secret", "Ace");
		MsaJniInterface.redirectToChooseAccountPage();
		// redirectToChooseAccountPage only asks the game activity to start the page; openPage
		// builds that activity and checks it opened the profiles page.
		openPage("#page=profiles");

		// The e-mail is percent-encoded as the page puts it in the link; a wrong password fails
		// the login, and the error text reaches the page through a javascript: URL.
		page("msa://Button/BnidLogin/email/ace%40example.org/password/wrong");
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		assertEquals("[nativeCallbackLogin[false]]", Engine.calls("nativeCallbackLogin").toString());
		assertEquals("javascript:setBnidLoginError(\"Wrong e-mail or password\")", lastUrl());

		Engine.clear();
		page("msa://Button/BnidLogin/email/ace%40example.org/password/secret");
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		// Engine.calls() holds every call here: a successful first login reports
		// nativeCallbackFirstLogin before nativeCallbackLogin.
		assertEquals("[nativeCallbackFirstLogin[], nativeCallbackLogin[true]]", Engine.calls().toString());
		assertEquals("Ace", MsaLib.getMyProfile().getNickname());
		assertTrue(MsaJniInterface.checkLoginSilent());

		page("msa://GetProfiles");
		assertTrue(lastUrl().contains("Ace"));
		// Removing the profile by nickname leaves the manager with no local profiles.
		page("msa://RemoveProfile/Ace");
		assertTrue(MsaProfileManager.getInstance().getLocalProfiles().isEmpty());
	}

	@Test
	public void anAccountWithAPlusInItsEmailAndALongIdLogsInSetsItsEmailAndIsLoadedAgain() throws Exception
	{
		// a device whose digits are not ASCII ones (Robolectric sets the default again for each test)
		Locale.setDefault(new Locale("ar"));
		// 5000000001 is above Integer.MAX_VALUE (2147483647), so the id survives only if it is
		// kept as a long all the way.
		long pid = MsaRoutes.addAccount(5000000001L, "ace+1@example.org", "secret", "Ace");
		// %2B is the encoded plus; a raw plus in a link can be read as a space.
		logInOnTheProfilesPage("ace%2B1%40example.org");
		assertEquals("[nativeCallbackLogin[true]]", Engine.calls("nativeCallbackLogin").toString());

		page("msa://Register/email/ace+2@example.org");
		waitUntil(() -> !MsaRoutes.requests("SetEmail").isEmpty(), 10000);
		assertEquals("ace+2@example.org", MsaRoutes.player(pid).getString("email"));

		// the next start loads the player from the library's database
		MsaProfileManager.getInstance().loadLocalData();
		assertEquals(pid, MsaLib.getMyProfile().getIdentifier());
		assertEquals(pid, MsaProfileManager.getInstance().getLocalProfiles().get(0).getIdentifier());
	}

	@Test
	public void theNicknameChangeLoginViewLeavesAfterASignupAndTheKeyboardHidesWithNoFocus() throws Exception
	{
		MsaRoutes.addAccount("ace@example.org", "secret", "Ace");
		MsaMainActivity page = logInOnTheProfilesPage("ace%40example.org");
		// No view has focus on the page, so HideKeyboard must cope with a null focus.
		assertNull(page.getCurrentFocus());
		page("msa://HideKeyboard");

		// the account's access token is gone, as the server reports it: the nickname change asks the id-service again
		MsaLib.getMyProfile().setHasAuthorizationCode(false);
		page("msa://Button/BeforeChangeNickname/");
		WebView login = (WebView) pageField("m_bnidLoginWebView");
		assertTrue(login.getParent() != null);
		// A signup link followed by a link carrying a code ends that login; the view is then
		// detached from its parent.
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, "https://www.id-service.example/v2/oauth2/signup");
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, "https://www.game-portal.example/terms?code=c1");
		assertNull(login.getParent());
	}

	/** Opens the profiles page and logs in there with an account's e-mail (as the page puts it in the link) and password "secret". */
	private MsaMainActivity logInOnTheProfilesPage(String email) throws InterruptedException
	{
		MsaJniInterface.redirectToChooseAccountPage();
		// Consumes the start request made by redirectToChooseAccountPage and returns the page
		// activity itself.
		MsaMainActivity page = openPage("#page=profiles").get();
		page("msa://Button/BnidLogin/email/" + email + "/password/secret");
		// Callers read the login's outcome from Engine.calls("nativeCallbackLogin") afterwards;
		// nothing clears it here.
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		return page;
	}

	@Test
	public void registerPageCreatesThePlayerSetsTheEmailAndCloses() throws Exception
	{
		MsaJniInterface.displayRegisterPage();
		MsaMainActivity page = openPage("#page=profiles").get();

		// Creating a profile with BNID true moves the page to its register step instead of closing
		// it.
		page("msa://Button/NewProfile/NICKNAME/Inky/BNID/true/AVATAR/a1");
		waitUntil(() -> pageUrl().contains("#page=register"), 10000);
		assertEquals("Inky", MsaRoutes.player(MsaLib.getMyProfile().getIdentifier()).getString("nickname"));

		page("msa://Register/email/inky@example.org");
		// Setting the e-mail finishes the page activity; only then is the login reported to the
		// engine.
		waitUntil(page::isFinishing, 10000);
		assertEquals("[nativeCallbackLogin[true]]", Engine.calls("nativeCallbackLogin").toString());
		assertEquals("inky@example.org", MsaRoutes.player(MsaLib.getMyProfile().getIdentifier()).getString("email"));
	}

	@Test
	public void nicknameIsSuggestedToTheEngineAndChanged() throws Exception
	{
		register("Pac");
		MsaJniInterface.autogenerateNickname("Pac");
		waitUntil(() -> !Engine.calls("nativeCallbackAutogenerate").isEmpty(), 10000);
		// The suggestion for "Pac" comes back as "Pac1" through nativeCallbackAutogenerate.
		assertEquals("[nativeCallbackAutogenerate[Pac1]]", Engine.calls("nativeCallbackAutogenerate").toString());

		MsaJniInterface.changeNickname("Blinky");
		waitUntil(() -> !Engine.calls("nativeCallbackNicknameChanged").isEmpty(), 10000);
		assertEquals("[nativeCallbackNicknameChanged[true]]", Engine.calls("nativeCallbackNicknameChanged").toString());
		assertEquals("Blinky", MsaRoutes.player(MsaLib.getMyProfile().getIdentifier()).getString("nickname"));
	}

	@Test
	public void logoutClearsThePlayerWhoCanBeChosenAgainOnTheProfilesPage() throws Exception
	{
		register("Pac");
		long pid = MsaLib.getMyProfile().getIdentifier();
		MsaJniInterface.logout();
		assertEquals("[nativeCallbackLogout[true]]", Engine.calls("nativeCallbackLogout").toString());
		// After logout a reload from the database still finds no current player (identifier 0),
		// while the profile stays listed.
		MsaProfileManager.getInstance().loadLocalData();
		assertEquals(0, MsaLib.getMyProfile().getIdentifier());

		MsaJniInterface.checkLogin();
		MsaMainActivity page = openPage("#page=profiles").get();
		// Choosing the profile by nickname on the page logs the same player in again, with the
		// same id as before.
		page("msa://SetProfile/Pac");
		waitUntil(page::isFinishing, 10000);
		assertEquals("[nativeCallbackLogin[true]]", Engine.calls("nativeCallbackLogin").toString());
		assertEquals(pid, MsaLib.getMyProfile().getIdentifier());
	}

	@Test
	public void gamePauseSendsTheQueuedDataInOneSynchronizePostAndResumeRefreshes() throws Exception
	{
		MsaJniInterface.sendMetricEventSingle("level_start");
		// Pausing the game sets the engine's syncing flag once and starts a synchronize with the
		// queued metric.
		controller.pause();
		assertEquals(1, Engine.calls("nativeSetPMTMsaSyncingFlag").size());
		waitUntil(() -> !Engine.calls("nativeCallbackSynchronize").isEmpty(), 10000);
		assertEquals("[nativeCallbackSynchronize[true]]", Engine.calls("nativeCallbackSynchronize").toString());
		assertEquals(1, MsaRoutes.requests("Synchronize").size());
		assertTrue(MsaRoutes.requests("Synchronize").get(0).contains("level_start"));
		// By the time the callback arrives the library no longer reports a synchronize in
		// progress.
		assertFalse(MsaJniInterface.isSynchronizing());

		// Resuming with window focus hands the library the game activity as its context again.
		controller.resume().windowFocusChanged(true);
		assertSame(game, MsaLib.getContext());
	}

	@Test
	public void deviceSaveDataIsKeptAndSent() throws Exception
	{
		MsaJniInterface.setDeviceSaveData("level=3");
		// The save is readable back at once, before the SaveGameStatus request has even gone out.
		assertEquals("level=3", MsaJniInterface.getDeviceSaveData());
		waitUntil(() -> !MsaRoutes.requests("SaveGameStatus").isEmpty(), 10000);
		assertTrue(MsaRoutes.requests("SaveGameStatus").get(0).contains("\"save\":\"level=3\""));

		// Quotes, & and + must survive the trip: parsing the JSON body, after the "SaveGameStatus
		// " prefix the recorder adds, must give the exact string back.
		MsaJniInterface.setDeviceSaveData("name=\"Pac\"&lives=1+2");
		waitUntil(() -> MsaRoutes.requests("SaveGameStatus").size() == 2, 10000);
		String body = MsaRoutes.requests("SaveGameStatus").get(1).substring("SaveGameStatus ".length());
		assertEquals("name=\"Pac\"&lives=1+2", new JSONObject(body).getString("save"));
	}

	@Test
	public void anOfflineDeviceSaveIsSentAtTheNextPause() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// With no active network the save is only stored, and its row's dirty flag becomes 1.
		shadowOf(cm).setActiveNetworkInfo(null);
		MsaJniInterface.setDeviceSaveData("lv=8;hp=1");
		waitUntil(() -> deviceSaveDirty() == 1, 10000);

		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Back online, the pause sends the stored save once and clears the flag to 0.
		controller.pause();
		waitUntil(() -> deviceSaveDirty() == 0, 10000);
		assertEquals(1, MsaRoutes.requests("SaveGameStatus").size());
		assertTrue(MsaRoutes.requests("SaveGameStatus").get(0).contains("\"save\":\"lv=8;hp=1\""));
	}

	@Test
	public void aSignedOutPlayersPrizeEventOutlivesTheSynchronize() throws Exception
	{
		MsaJniInterface.sendMetricEventSingle("level_start");
		MsaJniInterface.sendMetricEventParams("log__prize", new String[] { "prize" }, new String[] { "cap" });
		// The player never logged in; after a successful synchronize the metrics table keeps only
		// log__prize, one row, while level_start is gone.
		controller.pause();
		waitUntil(() -> !Engine.calls("nativeCallbackSynchronize").isEmpty(), 10000);
		assertEquals("[nativeCallbackSynchronize[true]]", Engine.calls("nativeCallbackSynchronize").toString());
		try (Cursor c = MsaSqlClient.getInstance(false).getWritableDatabase().rawQuery("SELECT name FROM metrics", null))
		{
			assertTrue(c.moveToFirst());
			assertEquals("log__prize", c.getString(0));
			assertEquals(1, c.getCount());
		}
	}

	/** The dirty flag of the device save in the library's database; -1 with none stored. */
	private static int deviceSaveDirty()
	{
		try (Cursor c = MsaSqlClient.getInstance(false).getWritableDatabase().rawQuery("SELECT dirty FROM gameSave", null))
		{
			// With no gameSave row it returns -1, so callers waiting for 0 or 1 keep waiting.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	@Test
	public void webPagesOpenOnTheirPageAndTheLastCloseTellsTheEngine() throws Exception
	{
		List<ActivityController<MsaMainActivity>> pages = new ArrayList<ActivityController<MsaMainActivity>>();
		// Each launch call is followed by openPage, which consumes that start request and checks
		// the page mark, e.g. "#page=tournaments,7" for launchTournamentPage(7).
		MsaJniInterface.launchDashboard(true);
		pages.add(openPage("#page=home"));
		MsaJniInterface.launchAchievementsPage("main");
		pages.add(openPage("#page=achievements,main"));
		MsaJniInterface.launchLeaderboardPage("hi");
		pages.add(openPage("#page=leaderboard,hi"));
		MsaJniInterface.launchTournamentPage(7);
		pages.add(openPage("#page=tournaments,7"));
		MsaJniInterface.launchResendEmailPage();
		pages.add(openPage("#page=resend_email"));
		for (ActivityController<MsaMainActivity> page : pages)
		{
			assertTrue(Engine.calls("nativeCallbackPageClosed").isEmpty());
			// No close is reported while any page is still open; only destroying the last one
			// gives the single nativeCallbackPageClosed.
			page.pause().stop().destroy();
		}
		assertEquals("[nativeCallbackPageClosed[]]", Engine.calls("nativeCallbackPageClosed").toString());
	}

	@Test
	public void connectivityChangesReachTheOpenPage() throws Exception
	{
		register("Pac");
		MsaJniInterface.launchDashboard(true);
		openPage("#page=home");
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The broadcast announcing no connectivity must reach the open page as setOnline(false).
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		waitUntil(() -> lastUrl().equals("javascript:setOnline(false)"), 5000);

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// A connected Wi-Fi network in the broadcast turns the page back to setOnline(true).
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		waitUntil(() -> lastUrl().equals("javascript:setOnline(true)"), 5000);
	}

	/** What the engine does to log in a new player by nickname. */
	private static void register(String nickname) throws InterruptedException
	{
		MsaJniInterface.registerUser(nickname);
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		// Cleared so the caller's checks see only its own engine calls, not this login's.
		Engine.clear();
	}

	/** Starts the page activity that the game activity was asked to start; checks its page. */
	private ActivityController<MsaMainActivity> openPage(String pageMark)
	{
		// Takes the next start request recorded for the game activity, so each page can be opened
		// only once.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MsaMainActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MsaMainActivity> page = Robolectric.buildActivity(MsaMainActivity.class, intent).setup();
		// Runs the work the new activity posted, so its WebView has loaded before the URL check.
		shadowOf(Looper.getMainLooper()).idle();
		// The assertion message is the URL actually loaded, so a wrong page shows what opened
		// instead.
		assertTrue(pageUrl(), pageUrl().contains(pageMark));
		return page;
	}

	/** Plays the page: it opens this link, which the activity's WebViewClient intercepts. */
	private static void page(String url)
	{
		WebView view = webView();
		// A true result means the activity's client handled the link itself; the idle then runs
		// what it posted.
		assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebView webView()
	{
		return (WebView) pageField("m_webView");
	}

	/** The page the activity last opened in its WebView. */
	private static String pageUrl()
	{
		return (String) pageField("lastUrl");
	}

	private static Object pageField(String name)
	{
		try
		{
			Field f = MsaMainActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			// A null target works because these MsaMainActivity fields are static.
			return f.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			// A missing or renamed field fails the test with the reflection error as its cause.
			throw new AssertionError(e);
		}
	}

	private static String lastUrl()
	{
		// Replies to the page arrive as javascript: URLs, so the last loaded URL is the latest
		// reply.
		return shadowOf(webView()).getLastLoadedUrl();
	}
}
