/*
 * Keeps the library's shared static state and turns the game's calls into calls on the managers
 * and pages. initMsaLib must run first: it stores the activity, app id and flags, builds both
 * addresses, opens the database before the managers prepare their calls, loads the local profile,
 * registers one connectivity receiver and starts native code, then on a worker verifies the
 * language, registers the device and loads the aggregate data. Pause queues each manager's
 * changes, sends them in one post and reports the outcome to native code, while Resume refreshes
 * the context and connectivity. Each page launch sets a link on MsaMainActivity and then opens it
 * through startPage.
 */
package com.vellafen.msalib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RelativeLayout;

import com.vellafen.msalib.achievements.MsaAchievement;
import com.vellafen.msalib.achievements.MsaAchievementManager;
import com.vellafen.msalib.data.MsaSqlClient;
import com.vellafen.msalib.friends.MsaFriendProfile;
import com.vellafen.msalib.friends.MsaFriendsManager;
import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.language.MsaLanguageManager;
import com.vellafen.msalib.leaderboards.MsaLeaderboard;
import com.vellafen.msalib.leaderboards.MsaLeaderboardsManager;
import com.vellafen.msalib.leaderboards.MsaScore;
import com.vellafen.msalib.leaderboards.MsaScoreManager;
import com.vellafen.msalib.metrics.MsaMetricsEventsManager;
import com.vellafen.msalib.profile.MsaMyProfile;
import com.vellafen.msalib.profile.MsaProfile;
import com.vellafen.msalib.profile.MsaProfileManager;
import com.vellafen.msalib.tournaments.MsaTournament;
import com.vellafen.msalib.tournaments.MsaTournamentsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the online service library (all static): its state, init, pause and resume,
 * login, the aggregate data load, and the calls that the game makes through MsaJniInterface,
 * handed on to the managers and to MsaMainActivity's pages.
 */
public class MsaLib {

	/** The setting (system property) that holds the AES key of the encrypted service calls. */
	public static final String CRYPTER_KEY_SETTING = "msalib.crypterKey";

	/** REST base of the service, ending with "/": the server address + "api/". */
	public static String SERVER_API_ADDRESS;
	/** The web client's folder, without trailing "/": the server address + "client". */
	public static String GWT_CLIENT_ADDRESS;
	/**
	 * Set by setAddresses from its versionServer argument; setServerAddress replaces it with its
	 * jsVersion.
	 */
	public static String m_versionServer;
	/**
	 * Set only by initMsaLib; setServerAddress keeps the value it already holds.
	 */
	public static String m_versionGwtClient;

	/**
	 * Raised by Pause before anything is queued.
	 */
	public static boolean bIsSynchronizing = false;
	public static boolean shouldRelaunchPage = false;
	public static String friendsList = "";
	/**
	 * Becomes true only after MsaJniInterface.nativeInit has returned in initMsaLib; Pause does
	 * nothing while it is false.
	 */
	public static boolean nativeInitialized = false;
	public static boolean bUseWebview = true;

	/**
	 * The activity given to initMsaLib, replaced by Resume whenever Resume gets a non-null
	 * activity. Resume, setDeviceSaveData and startPage use it without a null check, so all three
	 * need initMsaLib to have run.
	 */
	private static Context s_context;
	private static String s_appId;
	private static boolean s_debug = false;
	private static boolean s_autoLogin = false;
	private static boolean s_disabled = false;
	private static boolean s_hasTournaments = false;
	/**
	 * True after an aggregate load succeeds; initMsaLib and logout set it back to false.
	 */
	private static boolean s_serverDataReceived = false;
	private static String s_pushToken = "";
	private static String s_buildVersion = "";
	/**
	 * Filled on the first getDeviceUdid call and returned unchanged after that.
	 */
	private static String s_udid;
	/**
	 * Created and registered at most once per process, so a second initMsaLib call does not
	 * register a second receiver.
	 */
	private static NetworkStateReceiver s_networkReceiver;

	private MsaLib() {
	}

	/* ---------------------------------------------------------------- state */

	public static Context getContext() {
		return s_context;
	}

	public static boolean getDebugMode() {
		return s_debug;
	}

	public static boolean isTestAppDebugEnabled() {
		return false;
	}

	public static boolean isMsaLibDisabled() {
		return s_disabled;
	}

	/** Every request then answers "" at once. */
	public static void disableMsaLib() {
		s_disabled = true;
	}

	public static boolean useApacheHttpClient() {
		return false;
	}

	public static String getAppId() {
		return s_appId;
	}

	public static String getCrypterKey() {
		// Reads a JVM system property, so the key is "" until something sets that property.
		return System.getProperty(CRYPTER_KEY_SETTING, "");
	}

	/** The ISO 3166 two-letter country of the device's locale, or null when it has none. */
	public static String getCountryCode() {
		// A null context yields "" here, so the result is null both when there is no context and
		// when the locale has no country; getCountryDisplayName returns "" in those cases instead.
		String country = s_context == null ? "" : s_context.getResources().getConfiguration().locale.getCountry();
		return country.length() == 0 ? null : country;
	}

	public static String getCountryDisplayName() {
		return s_context == null ? "" : s_context.getResources().getConfiguration().locale.getDisplayCountry();
	}

	/** ANDROID_ID, or a random id for this run when the device has none; never null. */
	public static synchronized String getDeviceUdid() {
		// The method is synchronized so that two first calls cannot both create and return
		// different random ids.
		if (s_udid == null) {
			s_udid = s_context == null ? null : Settings.Secure.getString(s_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (s_udid == null) {
				// The 36-character UUID string loses its four dashes, leaving 32 hex digits. It
				// lives only in memory, so the next process gets a new one.
				s_udid = UUID.randomUUID().toString().replace("-", "");
			}
		}
		return s_udid;
	}

	public static String getPushToken() {
		return s_pushToken;
	}

	public static void setPushToken(String pushToken) {
		// Null is stored as "", so getPushToken never returns null.
		s_pushToken = pushToken == null ? "" : pushToken;
	}

	public static String getBuildVersion() {
		return s_buildVersion;
	}

	public static boolean hasTournaments() {
		return s_hasTournaments;
	}

	public static void setHasTournaments(boolean hasTournaments) {
		s_hasTournaments = hasTournaments;
	}

	public static boolean serverDataReceived() {
		return s_serverDataReceived;
	}

	public static MsaMyProfile getMyProfile() {
		return MsaProfileManager.getInstance().getMyProfile();
	}

	public static int getLastRegisterError() {
		return MsaMainActivity.getLastRegisterError();
	}

	public static boolean wasWebviewRecentlyClosed() {
		return MsaMainActivity.wasWebviewRecentlyClosed();
	}

	/* ------------------------------------------------------------ lifecycle */

	public static void initMsaLib(Activity activity, String language, String appId, RelativeLayout layout, boolean debug,
			boolean autoLogin, String address, String versionServer, String versionGwtClient) {
		s_context = activity;
		s_appId = appId;
		s_debug = debug;
		s_autoLogin = autoLogin;
		// A second init starts with no server data until the aggregate load below succeeds again.
		s_serverDataReceived = false;
		try {
			s_buildVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure to read the package's versionName leaves the build version empty instead
			// of failing init.
			s_buildVersion = "";
		}
		// The address gets a trailing "/" if it lacks one, so "srv" and "srv/" both give
		// "srv/api/" and "srv/client".
		setAddresses(address, versionServer, versionGwtClient);
		MsaLanguageManager.getInstance().setClientAppLanguage(language);

		// the database must be open before any SQL manager class is loaded
		MsaSqlClient.getInstance(false).openDatabase();
		// Each manager prepares its calls after setAddresses above; setServerAddress runs this
		// again after changing the address.
		initApiCalls();
		// The local profile is read on this thread, before the worker started below registers the
		// device.
		MsaProfileManager.getInstance().loadLocalData();

		// The receiver goes on the application context, so it stays registered past the activity.
		if (s_networkReceiver == null) {
			s_networkReceiver = new NetworkStateReceiver();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			Context app = activity.getApplicationContext();
			// From Android 13 the three-argument form is used, which states the receiver's export
			// flag explicitly; older releases only have the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				app.registerReceiver(s_networkReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				app.registerReceiver(s_networkReceiver, filter);
			}
		}

		MsaJniInterface.nativeInit();
		// Set only after nativeInit returns, so a Pause arriving during native start-up is
		// ignored.
		nativeInitialized = true;

		new Thread(new Runnable() {
			public void run() {
				// The verification result is only logged, so device registration and the data load
				// follow whether it is true or false. loadAllData starts its own thread, so this
				// worker ends at once.
				MsaLanguageManager.getInstance().verifyLanguage(new MsaCallback<Boolean>() {
					public void execAsync(Boolean verified) {
						if (getDebugMode()) {
							Log.i("MSA", "language verified: " + verified);
						}
						MsaProfileManager.getInstance().registerDevice();
						loadAllData(false, null);
					}
				});
			}
		}).start();
	}

	private static void setAddresses(String address, String versionServer, String versionGwtClient) {
		String base = address.endsWith("/") ? address : address + "/";
		SERVER_API_ADDRESS = base + "api/";
		GWT_CLIENT_ADDRESS = base + "client";
		m_versionServer = versionServer;
		m_versionGwtClient = versionGwtClient;
	}

	private static void initApiCalls() {
		MsaHttpClient.getInstance().initApiCalls();
		MsaLanguageManager.getInstance().initApiCalls();
		MsaProfileManager.getInstance().initApiCalls();
		MsaAchievementManager.getInstance().initApiCalls();
		MsaLeaderboardsManager.getInstance().initApiCalls();
		MsaScoreManager.getInstance().initApiCalls();
		MsaTournamentsManager.getInstance().initApiCalls();
		MsaFriendsManager.getInstance().initApiCalls();
	}

	public static void setServerAddress(String address, String jsVersion, String appVersion) {
		// The jsVersion argument becomes m_versionServer, while the web client version stays as it
		// was.
		setAddresses(address, jsVersion, m_versionGwtClient);
		// A null or empty appVersion keeps the version read from the package.
		if (appVersion != null && appVersion.length() > 0) {
			s_buildVersion = appVersion;
		}
		// The managers prepare their calls again so that they use the new address.
		initApiCalls();
	}

	/**
	 * Queues the data changed since the last synchronize, sends it in one Synchronize post on a
	 * worker (a device save stored offline goes on its own), then tells the game (isSynchronizing
	 * reads true until then).
	 */
	public static void Pause() {
		// before initMsaLib nothing is queued, and the database is not open
		if (!nativeInitialized) {
			return;
		}
		// The achievement, score, metric and profile steps below all run on this thread before the
		// free-plays sync, whose callback makes the single post.
		bIsSynchronizing = true;
		MsaAchievementManager.getInstance().syncAchievements(true, null);
		MsaLeaderboardsManager.getInstance().syncScores(true, null);
		MsaMetricsEventsManager.getInstance().syncMetrics(null);
		// Remembered so that the dirty flag is cleared only when this Pause actually queued the
		// profile.
		final boolean profileQueued = MsaProfileManager.getInstance().addDirtyProfileToSavingQueue();
		MsaTournamentsManager.getInstance().syncFreePlays(true, new MsaCallback<Boolean>() {
			public void execAsync(Boolean queued) {
				String response = MsaHttpClient.getInstance().makeHttpPostWithQueuedParams();
				// Any response containing the word "error" counts as a failure, as does null.
				boolean ok = response != null && !response.contains("error");
				if (ok) {
					// the queued parts went through: each manager clears what it queued
					MsaAchievementManager.getInstance().refreshLocalData();
					MsaLeaderboardsManager.getInstance().refreshLocalData();
					MsaTournamentsManager.getInstance().refreshLocalData(null);
					MsaMetricsEventsManager.getInstance().clearMetrics();
					if (profileQueued) {
						MsaProfileManager.getInstance().clearDirtyFlag();
					}
				} else {
					// what was queued stays unsent in the database: the next sync queues it again
					MsaHttpClient.getInstance().clearAllParams();
					MsaScoreManager.getInstance().clearAllScores();
				}
				// Device data is synchronized whether or not the post succeeded, and native code
				// is told the outcome last.
				MsaProfileManager.getInstance().syncDeviceData();
				MsaJniInterface.callbackSynchronize(ok);
			}
		});
	}

	public static void Resume(boolean showWelcomePopup, Activity activity, RelativeLayout layout) {
		if (activity != null) {
			s_context = activity;
		}
		if (showWelcomePopup && getDebugMode()) {
			Log.i("MSA", "welcome popup: " + getMyProfile().getNickname());
		}
		// Needs s_context, so Resume must follow initMsaLib; a null activity keeps the previous
		// context.
		ConnectivityManager cm = (ConnectivityManager) s_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		MsaMainActivity.setConnectivity(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
	}

	/* ---------------------------------------------------------------- login */

	/** Logged in already (and no page asked for): true at once; else the account page decides. */
	public static void checkLogin(boolean bShowPage, MsaCallback<Boolean> callback) {
		// Three cases: logged in with no page wanted answers true on this thread; logged in with a
		// page opens the upsell link; not logged in opens the choose-account link, which receives
		// the callback.
		if (!bShowPage && checkLoginSilent()) {
			callback.execAsync(true);
			return;
		}
		if (checkLoginSilent()) {
			MsaMainActivity.setUpsellLink(callback);
		} else {
			MsaMainActivity.setChooseAccountLink(callback);
		}
		startPage();
	}

	public static boolean checkLoginSilent() {
		// An identifier of 0 is taken to mean that no account is logged in.
		return getMyProfile().getIdentifier() != 0;
	}

	public static void registerUser(String nickname, final MsaCallback<Boolean> callback) {
		MsaProfileManager.getInstance().createMyTemporaryProfile(nickname, "", new MsaCallback<List<MsaProfile>>() {
			public void execAsync(List<MsaProfile> result) {
				// A null profile list fails at once, without any data load; otherwise the caller
				// gets the outcome of the full load.
				if (result == null) {
					callback.execAsync(false);
				} else {
					loadAllData(true, callback);
				}
			}
		});
	}

	public static void changeNickname(String nickname, final MsaCallback<Boolean> callback) {
		MsaProfileManager.getInstance().changeNickname(nickname);
		MsaProfileManager.getInstance().syncMyProfile(false, true, new MsaCallback<List<String>>() {
			public void execAsync(List<String> result) {
				// Any non-null sync result, even an empty list, counts as success.
				callback.execAsync(result != null);
			}
		});
	}

	public static void logout(boolean bSignOutWeb, MsaCallback<Boolean> callback) {
		// Pending request parameters and the whole database are cleared before the server-data
		// flag is reset.
		MsaHttpClient.getInstance().clearAllParams();
		MsaSqlClient.getInstance(false).clearDatabase();
		// The web sign-out page is launched only if a second webview was created; otherwise only
		// the local state is cleared.
		if (bSignOutWeb && MsaMainActivity.isSecondWebviewCreated()) {
			MsaMainActivity.launchSignOutPage();
		}
		s_serverDataReceived = false;
		MsaMainActivity.hideLoading();
		if (callback != null) {
			callback.execAsync(true);
		}
	}

	/** Loads the start-up data of every manager in one request, on a worker. */
	public static void loadAllData(final boolean bUseDelayedServerCall, final MsaCallback<Boolean> callback) {
		new Thread(new Runnable() {
			public void run() {
				// The request runs on this new thread, so the callback is also called from it,
				// never from the caller's thread.
				boolean ok = loadAggregateData(MsaHttpClient.getInstance().makeHttpRequestLoadAllData(bUseDelayedServerCall));
				if (ok) {
					s_serverDataReceived = true;
				}
				if (callback != null) {
					callback.execAsync(ok);
				}
			}
		}).start();
	}

	private static boolean loadAggregateData(String response) {
		// Unlike Pause, this looks for the quoted key, so a body such as {"error":1} fails while
		// one with the bare word elsewhere passes this step.
		if (response == null || response.length() == 0 || response.contains("\"error\"")) {
			return false;
		}
		try {
			// Parsing only checks that a "data" object exists; without it the method fails before
			// any manager reads the response.
			new JSONObject(response).getJSONObject("data");
		} catch (JSONException e) {
			return false;
		}
		// Each manager parses the same response string on its own.
		MsaProfileManager.getInstance().loadFromAggregateResponse(response);
		MsaAchievementManager.getInstance().loadAchievementsFromAggregateResponse(response);
		List<MsaLeaderboard> leaderboards = MsaLeaderboardsManager.getInstance().loadLeaderboardsFromAggregateResponse(response);
		if (leaderboards != null) {
			// Per-leaderboard scores need the list loaded just above; a null list skips them.
			for (MsaLeaderboard leaderboard : leaderboards) {
				MsaLeaderboardsManager.getInstance().loadMyScoresFromAggregateResponse(leaderboard, response);
			}
		}
		MsaTournamentsManager.getInstance().loadCurrentTournamentFromAggregateResponse(response);
		return true;
	}

	/** Stores the save data of this device; sends it on a worker when online. */
	public static void setDeviceSaveData(final String data, final MsaCallback<Boolean> callback) {
		ConnectivityManager cm = (ConnectivityManager) s_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity is read on the caller's thread, which needs s_context, before the worker
		// starts.
		final boolean online = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
		// The save is stored in the profile at once, so getDeviceSaveData returns it even while
		// the send is still running.
		MsaMyProfile.setDeviceSaveData(data);
		new Thread(new Runnable() {
			public void run() {
				boolean sent = MsaProfileManager.getInstance().saveDeviceData(data, online);
				if (callback != null) {
					callback.execAsync(sent);
				}
			}
		}).start();
	}

	public static String getDeviceSaveData() {
		return MsaMyProfile.getDeviceSaveData();
	}

	public static void setFacebookId(final String facebookId) {
		new Thread(new Runnable() {
			public void run() {
				MsaProfileManager.getInstance().setSnsId(facebookId);
			}
		}).start();
	}

	/* --------------------------------------------------------- data: leaderboards */

	public static List<MsaLeaderboard> getLeaderboards(MsaCallback<List<MsaLeaderboard>> callback) {
		List<MsaLeaderboard> cached = MsaLeaderboardsManager.getInstance().getLeaderboards(callback);
		// Returns an empty list rather than null when nothing is cached.
		return cached == null ? new ArrayList<MsaLeaderboard>() : cached;
	}

	public static int getLeaderboardPlayersCount(String leaderboardId) {
		MsaLeaderboard leaderboard = MsaLeaderboardsManager.getInstance().getLeaderboardById(leaderboardId);
		return leaderboard == null ? 0 : leaderboard.getTotalPlayersCount();
	}

	public static void getScores(String leaderboardId, int timeScope, int playerScope, int start, int count,
			MsaCallback<List<MsaScore>> callback) {
		// An unknown leaderboard id answers null through the callback on the caller's thread,
		// without any request.
		if (MsaLeaderboardsManager.getInstance().getLeaderboardById(leaderboardId) == null) {
			callback.execAsync(null);
			return;
		}
		MsaLeaderboardsManager.getInstance().getScores(leaderboardId, timeScope, playerScope, start, count, callback);
	}

	public static List<MsaScore> getMyScores(String leaderboardId, MsaCallback<List<MsaScore>> callback) {
		List<MsaScore> cached = MsaLeaderboardsManager.getInstance().getMyScores(leaderboardId, callback);
		return cached == null ? new ArrayList<MsaScore>() : cached;
	}

	public static MsaScore getMyCachedScore(String leaderboardId, int timeScope) {
		return MsaLeaderboardsManager.getInstance().getMyCachedScore(leaderboardId, timeScope);
	}

	public static void registerScore(String leaderboardId, long score, String customInfo) {
		MsaLeaderboardsManager.getInstance().submitScore(leaderboardId, score);
	}

	public static void submitScores(MsaCallback<List<MsaScore>> callback) {
		MsaLeaderboardsManager.getInstance().syncScores(false, callback);
	}

	/* --------------------------------------------------------- data: achievements */

	public static List<MsaAchievement> getAchievements(MsaCallback<List<MsaAchievement>> callback) {
		return MsaAchievementManager.getInstance().getAchievements(callback);
	}

	public static MsaAchievement getAchievementById(String achievementId) {
		return MsaAchievementManager.getInstance().getAchievementById(achievementId);
	}

	public static boolean unlockAchievement(String achievementId) {
		return MsaAchievementManager.getInstance().unlock(achievementId);
	}

	public static boolean updateAchievementProgress(String achievementId, int value, int targetId) {
		return MsaAchievementManager.getInstance().updateProgress(achievementId, value, targetId);
	}

	public static void updateAchievementCustomInfo(String achievementId, String customInfo) {
		MsaAchievementManager.getInstance().updateCustomInfo(achievementId, customInfo);
	}

	public static List<MsaAchievement> getRecentlyUnlockedAchievements() {
		return MsaAchievementManager.getInstance().getRecentlyUnlockedAchievements();
	}

	public static void submitAchievements(MsaCallback<List<MsaAchievement>> callback) {
		MsaAchievementManager.getInstance().syncAchievements(false, callback);
	}

	/* ------------------------------------------------ data: tournaments, friends, metrics */

	public static MsaTournament getCurrentTournament() {
		return MsaTournamentsManager.getInstance().getCurrentTournament();
	}

	public static void consumeFreePlays(int amount) {
		MsaTournamentsManager.getInstance().consumeFreePlays(amount);
	}

	public static void refreshFreePlays(MsaCallback<Boolean> callback) {
		MsaTournamentsManager.getInstance().refreshFreePlays(callback);
	}

	public static void getFriends(MsaCallback<List<MsaFriendProfile>> callback) {
		MsaFriendsManager.getInstance().getFriends(callback);
	}

	public static void importFacebookFriends(List<String> facebookIds, MsaCallback<List<MsaFriendProfile>> callback) {
		MsaFriendsManager.getInstance().importFriends(facebookIds, callback);
	}

	public static void sendMetricEventSingle(String eventName) {
		MsaMetricsEventsManager.getInstance().registerEventSingle(eventName);
	}

	public static void sendMetricEventIncrement(String eventName, int increment) {
		MsaMetricsEventsManager.getInstance().registerEventIncrement(eventName, increment);
	}

	public static void sendMetricEventParams(String eventName, List<String> params, List<String> values) {
		MsaMetricsEventsManager.getInstance().registerEventParams(eventName, params, values);
	}

	/* ---------------------------------------------------------------- pages */

	public static void launchDashboard(boolean bLogoutEnabled) {
		MsaMainActivity.setDashboardPage(bLogoutEnabled);
		startPage();
	}

	public static void launchAchievementsPage(String category) {
		MsaMainActivity.setAchievementsPage(category);
		startPage();
	}

	public static void launchLeaderboardPage(String leaderboardId) {
		MsaMainActivity.setLeaderboardPage(leaderboardId);
		startPage();
	}

	public static void launchTournamentPage(int tournamentId) {
		MsaMainActivity.setTournamentPage(tournamentId);
		startPage();
	}

	public static void launchResendEmailPage() {
		MsaMainActivity.setResendEmailLink();
		startPage();
	}

	public static void launchFriends(boolean bLogoutEnabled) {
		MsaMainActivity.setFriendsPage();
		startPage();
	}

	/** Starts the page activity on the link just set. */
	static void startPage() {
		// The page activity reads the link that the launch method set just before this call.
		s_context.startActivity(new Intent(s_context, MsaMainActivity.class));
	}
}
