/*
 * Robolectric tests of the leaderboard, score, achievement, tournament, friend and metric calls
 * that the native engine makes through MsaJniInterface. Each test checks the callbacks recorded in
 * Engine and the records the local server routes keep. Before each test, the recorded calls,
 * routes and database are cleared, library state left by an earlier test is wiped, and the library
 * is initialised anew against the server address. Holding the MsaRoutes lock holds back the
 * server's reply. That lets a test read the cached callback first, or make changes while an upload
 * is still in flight.
 */
package com.vellafen.msalib;

import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.leaderboards.MsaLeaderboardsManager;
import com.vellafen.msalib.leaderboards.MsaScoreManager;
import com.vellafen.msalib.tournaments.MsaTournament;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import standin.natives.Engine;
import standin.server.MsaFeatureRoutes;
import standin.server.MsaRoutes;

/** Leaderboards, achievements, tournaments, friends and metrics, each from the MsaJniInterface statics the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class MsaFeaturesTest
{
	/**
	 * Client-side leaderboard ids: addLeaderboard is given the short names hi and laps, and the
	 * callbacks report these longer ids.
	 */
	private static final String HI = "com.vellafen.pacmantournaments.leaderboards.hi";
	private static final String LAPS = "com.vellafen.pacmantournaments.leaderboards.laps";

	/** Plays MSALibManager.Init on a fresh install and waits for its start-up load. */
	@Before
	public void init() throws Exception
	{
		Engine.clear();
		String address = MsaRoutes.install();
		MsaLibTest.emptyTheDatabase();
		// A null context means no earlier test has run the library, so there is nothing left to
		// clear.
		if (MsaLib.getContext() != null)
		{
			// the managers' memory is static too
			MsaHttpClient.getInstance().clearAllParams();
			MsaScoreManager.getInstance().clearAllScores();
		}
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		MsaLib.initMsaLib(game, "en", "com.vellafen.pacmantournaments", new RelativeLayout(game), false, false, address, "1", "1");
		// Every test assumes this start-up load has finished; the poll gives up after 10 s.
		waitUntil(MsaLib::serverDataReceived, 10000);
	}

	@Test
	public void leaderboardsComeCachedThenFreshWithPlayersCountAndAScoresPage() throws Exception
	{
		MsaFeatureRoutes.addLeaderboard("hi", "High", false, false);
		MsaFeatureRoutes.addScore(HI, "Inky", 300);
		MsaFeatureRoutes.addScore(HI, "Blinky", 500);
		MsaFeatureRoutes.addScore(HI, "Clyde", 100);
		// the server answers the refresh only after the cached list is read
		synchronized (MsaRoutes.class)
		{
			MsaJniInterface.getLeaderboards();
		}
		// The cached callback fires before the call returns, so it is read without waiting; on a
		// fresh install its list is empty.
		assertEquals("[nativeCallbackGetCachedLeaderboards[[]]]", Engine.calls("nativeCallbackGetCachedLeaderboards").toString());
		assertEquals("[nativeCallbackGetLeaderboards[[" + HI + "]]]", awaitCall("nativeCallbackGetLeaderboards").toString());

		Engine.clear();
		MsaJniInterface.getLeaderboards();
		// The second call's cache now holds the list stored by the first refresh.
		assertEquals("[nativeCallbackGetCachedLeaderboards[[" + HI + "]]]", Engine.calls("nativeCallbackGetCachedLeaderboards").toString());
		awaitCall("nativeCallbackGetLeaderboards");
		// Three scores were added to the board, so the players count is 3.
		assertEquals(3, MsaJniInterface.getLeaderboardPlayersCount(HI));

		MsaJniInterface.getScores(HI, 3, 1, 1, 2);
		// The requested page holds two entries, Inky's 300 ranked 1 and Clyde's 100 ranked 2,
		// without Blinky's 500; the leaderboard keeps exactly that page.
		assertEquals("[nativeCallbackGetScores[[Inky:300#1, Clyde:100#2]]]", awaitCall("nativeCallbackGetScores").toString());
		assertEquals(2, MsaLeaderboardsManager.getInstance().getLeaderboardById(HI).getScores().size());
	}

	@Test
	public void myScoresComeCachedThenFreshWithTheirRank() throws Exception
	{
		register("Pac");
		MsaFeatureRoutes.addLeaderboard("hi", "High", false, false);
		loadLeaderboards();
		MsaFeatureRoutes.addScore(HI, "Inky", 500);
		MsaFeatureRoutes.addScore(HI, "Pac", 300);

		synchronized (MsaRoutes.class)
		{
			MsaJniInterface.getMyScores(HI);
		}
		assertEquals("[nativeCallbackGetCachedScores[[]]]", Engine.calls("nativeCallbackGetCachedScores").toString());
		// The expected list repeats the player's own 300 at rank 2, behind Inky's 500, four times.
		String mine = "[Pac:300#2, Pac:300#2, Pac:300#2, Pac:300#2]";
		assertEquals("[nativeCallbackGetMyScores[" + mine + "]]", awaitCall("nativeCallbackGetMyScores").toString());

		Engine.clear();
		MsaJniInterface.getMyScores(HI);
		assertEquals("[nativeCallbackGetCachedScores[" + mine + "]]", Engine.calls("nativeCallbackGetCachedScores").toString());
		awaitCall("nativeCallbackGetMyScores");
	}

	@Test
	public void registeredScoresKeepTheBestOrAddUpOnCumulativeBoards() throws Exception
	{
		MsaFeatureRoutes.addLeaderboard("hi", "High", false, false);
		MsaFeatureRoutes.addLeaderboard("laps", "Laps", false, true);
		loadLeaderboards();

		MsaJniInterface.registerScore(HI, 300, "");
		MsaJniInterface.registerScore(HI, 200, "");
		// A lower score on a board that is not cumulative leaves the best one, 300.
		assertEquals(300, MsaJniInterface.getMyCachedScore(HI, 3).getScore());
		MsaJniInterface.registerScore(HI, 5000000000L, "");
		// 5000000000 is beyond the int range, so scores pass through as longs.
		assertEquals(5000000000L, MsaJniInterface.getMyCachedScore(HI, 3).getScore());

		MsaJniInterface.registerScore(LAPS, 3, "");
		MsaJniInterface.registerScore(LAPS, 4, "");
		// On the cumulative board, 3 and 4 add up to 7; here the second argument, 0 or 3, gives
		// the same total.
		assertEquals(7, MsaJniInterface.getMyCachedScore(LAPS, 0).getScore());
		assertEquals(7, MsaJniInterface.getMyCachedScore(LAPS, 3).getScore());
	}

	@Test
	public void submittedScoresReachTheEngineByLeaderboardAndAFailedSubmitAsNull() throws Exception
	{
		register("Pac");
		MsaFeatureRoutes.addLeaderboard("hi", "High", false, false);
		MsaFeatureRoutes.addScore(HI, "Inky", 200);
		loadLeaderboards();
		MsaJniInterface.registerScore(HI, 300, "");

		MsaRoutes.failNext("SetLeaderboardData");
		MsaJniInterface.submitScores();
		// A refused upload reports null to the engine; the score is still sent by the next submit.
		assertEquals("[nativeCallbackSubmitScores[null]]", awaitCall("nativeCallbackSubmitScores").toString());

		Engine.clear();
		MsaJniInterface.submitScores();
		assertEquals("[nativeCallbackSubmitScores[[" + HI + "]]]", awaitCall("nativeCallbackSubmitScores").toString());
		// Pac's 300 beats Inky's 200, so the score sent ranks first.
		assertEquals(1, MsaJniInterface.getMyCachedScore(HI, 3).getRank());

		Engine.clear();
		MsaJniInterface.registerScore(HI, 400, "");
		// A reply of an empty JSON object also counts as a failed submit.
		MsaFeatureRoutes.replyNext("SetLeaderboardData", "{}");
		MsaJniInterface.submitScores();
		assertEquals("[nativeCallbackSubmitScores[null]]", awaitCall("nativeCallbackSubmitScores").toString());
	}

	@Test
	public void afterARefusedSendTheNextOneAddsEachScoreOnce() throws Exception
	{
		register("Pac");
		MsaFeatureRoutes.addLeaderboard("laps", "Laps", false, true);
		loadLeaderboards();
		MsaJniInterface.registerScore(LAPS, 40, "");
		MsaJniInterface.registerScore(LAPS, 25, "");
		MsaRoutes.failNext("SetLeaderboardData");
		MsaJniInterface.submitScores();
		awaitCall("nativeCallbackSubmitScores");
		Engine.clear();
		MsaJniInterface.submitScores();
		awaitCall("nativeCallbackSubmitScores");

		// the game's pause: its Synchronize refused once, then accepted
		MsaJniInterface.registerScore(LAPS, 10, "");
		MsaRoutes.failNext("Synchronize");
		MsaLib.Pause();
		// A refused Synchronize reports false to the engine.
		assertEquals("[nativeCallbackSynchronize[false]]", awaitCall("nativeCallbackSynchronize").toString());
		Engine.clear();
		MsaLib.Pause();
		awaitCall("nativeCallbackSynchronize");
		MsaJniInterface.getScores(LAPS, 3, 1, 0, 10);
		// 40 + 25 + 10 = 75, so each score counts once on the server, including those from the
		// refused send and the refused Synchronize.
		assertEquals("[nativeCallbackGetScores[[Pac:75#0]]]", awaitCall("nativeCallbackGetScores").toString());
	}

	@Test
	public void achievementsAreListedUnlockedProgressedAndSubmitted() throws Exception
	{
		register("Pac");
		// The server keys the player's achievement records by this profile id.
		long pac = MsaLib.getMyProfile().getIdentifier();
		MsaFeatureRoutes.addAchievement("first", "main");
		// eater has a progress target of 10; first has none.
		MsaFeatureRoutes.addAchievement("eater", "main", 10);
		synchronized (MsaRoutes.class)
		{
			MsaJniInterface.getAchievements();
		}
		assertEquals("[nativeCallbackGetCachedAchievements[[]]]", Engine.calls("nativeCallbackGetCachedAchievements").toString());
		assertEquals("[nativeCallbackGetAchievements[[first, eater]]]", awaitCall("nativeCallbackGetAchievements").toString());

		assertTrue(MsaJniInterface.unlockAchievement("first"));
		// A second unlock of the same achievement reports false.
		assertFalse(MsaJniInterface.unlockAchievement("first"));
		assertFalse(MsaJniInterface.updateAchievementProgress("eater", 4, 0));
		// Progress adds up: 4 alone stays below 10, and 4 + 6 reaches it, so only the second call
		// reports completion.
		assertTrue(MsaJniInterface.updateAchievementProgress("eater", 6, 0));
		MsaJniInterface.updateAchievementCustomInfo("first", "gold");

		Engine.clear();
		MsaJniInterface.submitAchievements();
		// The recently unlocked list reaches the engine without waiting, before the upload ends.
		assertEquals("[nativeCallbackGetRecentlyUnlockedAchievements[[first+]]]", Engine.calls().toString());
		// The test takes the list becoming null as the sign that the upload has finished.
		waitUntil(() -> MsaLib.getRecentlyUnlockedAchievements() == null, 10000);
		assertTrue(MsaJniInterface.getAchievementById("eater").getCompleted());
		// The completed eater is stored with progress [10] and empty custom info; first, which has
		// no target, has empty progress and the gold custom info.
		assertEquals("{\"prg\":[10],\"cmpl\":1,\"ci\":\"\"}", MsaFeatureRoutes.playerAchievement(pac, "eater").toString());
		assertEquals("{\"prg\":[],\"cmpl\":1,\"ci\":\"gold\"}", MsaFeatureRoutes.playerAchievement(pac, "first").toString());
	}

	@Test
	public void anAchievementWhoseTargetIdsLeaveAGapLoadsAndCompletes() throws Exception
	{
		MsaFeatureRoutes.addAchievement("gaps", "main", 3, 0, 5);
		MsaJniInterface.getAchievements();
		assertEquals("[nativeCallbackGetAchievements[[gaps]]]", awaitCall("nativeCallbackGetAchievements").toString());
		assertFalse(MsaJniInterface.updateAchievementProgress("gaps", 3, 0));
		// Progress 3 given with 0 leaves the achievement open; progress 5 given with 2 completes
		// it, despite the gap in its target ids.
		assertTrue(MsaJniInterface.updateAchievementProgress("gaps", 5, 2));
	}

	@Test
	public void aPauseSendsAProgressiveCustomInfoAloneAndKeepsAnUnlockMadeDuringItsUpload() throws Exception
	{
		long pac = registerWithTwoAchievements();
		MsaJniInterface.updateAchievementCustomInfo("eater", "gold");
		// a slow upload: the server answers the Synchronize only after the unlock
		synchronized (MsaRoutes.class)
		{
			MsaLib.Pause();
			// The unlock happens after Pause has started its upload but before the server answers.
			MsaJniInterface.unlockAchievement("first");
		}
		assertEquals("[nativeCallbackSynchronize[true]]", awaitCall("nativeCallbackSynchronize").toString());
		Engine.clear();
		MsaLib.Pause();
		awaitCall("nativeCallbackSynchronize");
		// The second pause sends the unlock that the first one held back, so first ends completed
		// with empty custom info.
		assertEquals("{\"prg\":[],\"cmpl\":1,\"ci\":\"\"}", String.valueOf(MsaFeatureRoutes.playerAchievement(pac, "first")));
	}

	@Test
	public void aSubmitKeepsTheProgressCustomInfoAndUnlockOfSentAchievementsMadeDuringItsUpload() throws Exception
	{
		long pac = registerWithTwoAchievements();
		MsaJniInterface.updateAchievementProgress("eater", 3, 0);
		MsaJniInterface.updateAchievementCustomInfo("first", "gold");
		// a slow upload: the server answers only after more progress, custom info and the unlock of the same two
		synchronized (MsaRoutes.class)
		{
			MsaJniInterface.submitAchievements();
			MsaJniInterface.updateAchievementProgress("eater", 4, 0);
			MsaJniInterface.updateAchievementCustomInfo("eater", "silver");
			MsaJniInterface.unlockAchievement("first");
		}
		// After the first upload, the local addition holds only the 4 made during it, so the 3
		// already sent is not counted twice.
		waitUntil(() -> MsaJniInterface.getAchievementById("eater").getAddition()[0] == 4, 10000);
		MsaLib.Pause();
		awaitCall("nativeCallbackSynchronize");
		// The server sums the two sends to 3 + 4 = 7, still short of the target of 10, so eater
		// stays open with the later silver custom info.
		assertEquals("{\"prg\":[7],\"cmpl\":0,\"ci\":\"silver\"}", MsaFeatureRoutes.playerAchievement(pac, "eater").toString());
		// first keeps the gold sent with the submit and gets its completion from the pause.
		assertEquals("{\"prg\":[],\"cmpl\":1,\"ci\":\"gold\"}", MsaFeatureRoutes.playerAchievement(pac, "first").toString());
	}

	@Test
	public void tournamentComesWithMyScoreAndRankAndCountsFreePlaysAndGames() throws Exception
	{
		register("Pac");
		long pac = MsaLib.getMyProfile().getIdentifier();
		MsaFeatureRoutes.addLeaderboard("hi", "High", false, false);
		MsaFeatureRoutes.addScore(HI, "Inky", 500);
		MsaFeatureRoutes.addScore(HI, "Pac", 300);
		// The tournament gets id 7 and 3 free plays on the hi board, as the next assertion reads
		// back.
		MsaFeatureRoutes.setTournament(7, HI, 3);
		// a device whose digits are not ASCII ones (Robolectric sets the default again for each test)
		Locale.setDefault(new Locale("ar"));

		MsaJniInterface.synchronizeFreePlays();
		assertEquals("[nativeCallbackFreePlaysSynchronized[]]", awaitCall("nativeCallbackFreePlaysSynchronized").toString());
		MsaTournament t = MsaJniInterface.getCurrentTournament();
		// Pac's 300 ranks 2, behind Inky's 500; the values are joined into one string so a wrong
		// digit shows in a single assertion.
		assertEquals("7 300#2 free 3", t.getIdentifier() + " " + t.getMyScore() + "#" + t.getMyRank() + " free " + t.getFreePlays());

		MsaJniInterface.consumeFreePlays(1);
		// Consuming one free play locally leaves 2 of the 3.
		assertEquals(2, MsaJniInterface.getCurrentTournament().getFreePlays());
		Engine.clear();
		MsaJniInterface.incrementGamesPlayed(1);
		// incrementGamesPlayed also synchronises free plays, and the test waits for that callback
		// before reading the server's counts.
		awaitCall("nativeCallbackFreePlaysSynchronized");
		assertEquals("[2, 1]", java.util.Arrays.toString(MsaFeatureRoutes.plays(pac)));
		t = MsaJniInterface.getCurrentTournament();
		assertEquals("free 1 games 1", "free " + t.getFreePlays() + " games " + t.getGamesPlayed());
	}

	@Test
	public void facebookFriendsImportedUpdateTheFriendsList() throws Exception
	{
		register("Pac");
		MsaFeatureRoutes.addFacebookPlayer("Inky", "11");
		MsaFeatureRoutes.addFacebookPlayer("Clyde", "12");
		assertTrue(MsaJniInterface.getFacebookFriends());
		// Asking for social network friends only asks the engine to import them, and the call
		// returns true.
		assertEquals("[nativeImportFacebookFriends[]]", Engine.calls().toString());

		// Ids come as comma-separated groups; 99 matches no player, so only Inky and Clyde join
		// the list.
		MsaJniInterface.importFacebookFriends(new String[] { "11,12", "99" });
		awaitCall("nativeCallbackFriendsListUpdated");
		assertEquals("Inky,Clyde", MsaLib.friendsList);

		MsaJniInterface.getFriends();
		assertEquals("[nativeCallbackGetFriends[[Inky, Clyde]]]", awaitCall("nativeCallbackGetFriends").toString());
	}

	@Test
	public void metricsEventsGoOutWithTheNextSynchronizeThenAreCleared() throws Exception
	{
		MsaJniInterface.sendMetricEventSingle("start");
		MsaJniInterface.sendMetricEventSingle("start");
		MsaJniInterface.sendMetricEventIncrement("coins", 5);
		MsaJniInterface.sendMetricEventParams("level", new String[] { "n" }, new String[] { "3" });
		MsaLib.Pause();
		assertEquals("[nativeCallbackSynchronize[true]]", awaitCall("nativeCallbackSynchronize").toString());
		List<String> sent = MsaFeatureRoutes.metrics();
		// The two single start events merge into one line, giving three lines in all.
		assertEquals(3, sent.size());
		// The line itself is the failure message, so a mismatch shows what was sent.
		assertTrue(sent.get(0), sent.get(0).startsWith("start 2 {'version"));
		assertTrue(sent.get(1), sent.get(1).startsWith("coins 5 {'version"));
		// The params event has an empty count field, followed by its parameters.
		assertTrue(sent.get(2), sent.get(2).startsWith("level  {'n':'3','version"));

		Engine.clear();
		MsaLib.Pause();
		awaitCall("nativeCallbackSynchronize");
		// The second pause still calls back the engine, yet the server keeps a single Synchronize
		// request, because the metrics were cleared after the first.
		assertEquals(1, MsaRoutes.requests("Synchronize").size());
	}

	@Test
	public void pauseSendsQueuedAchievementsAndScoresOnceAndKeepsTheNewerLocalScore() throws Exception
	{
		register("Pac");
		long pac = MsaLib.getMyProfile().getIdentifier();
		MsaFeatureRoutes.addAchievement("first", "main");
		MsaFeatureRoutes.addLeaderboard("hi", "High", false, false);
		MsaJniInterface.getAchievements();
		awaitCall("nativeCallbackGetAchievements");
		loadLeaderboards();
		MsaJniInterface.registerScore(HI, 300, "");
		MsaJniInterface.submitScores();
		awaitCall("nativeCallbackSubmitScores");
		MsaJniInterface.unlockAchievement("first");
		MsaJniInterface.registerScore(HI, 400, "");

		MsaLib.Pause();
		awaitCall("nativeCallbackSynchronize");
		assertEquals(1, MsaFeatureRoutes.playerAchievement(pac, "first").getInt("cmpl"));
		// 400 was registered after the submitted 300; the pause sends it, and the local cache
		// keeps 400.
		assertEquals(400, MsaJniInterface.getMyCachedScore(HI, 3).getScore());
		MsaJniInterface.getScores(HI, 3, 1, 0, 10);
		// The server's page lists the player once, with 400.
		assertEquals("[nativeCallbackGetScores[[Pac:400#0]]]", awaitCall("nativeCallbackGetScores").toString());
		Engine.clear();
		MsaLib.Pause();
		awaitCall("nativeCallbackSynchronize");
		assertEquals(1, MsaRoutes.requests("Synchronize").size());
	}

	private static void loadLeaderboards() throws InterruptedException
	{
		MsaJniInterface.getLeaderboards();
		awaitCall("nativeCallbackGetLeaderboards");
		// Clearing the recorded calls leaves the caller only the callbacks of its own steps.
		Engine.clear();
	}

	private static List<String> awaitCall(String name) throws InterruptedException
	{
		// Polls for up to 10 s and returns every recorded call of that name, not only the newest.
		waitUntil(() -> !Engine.calls(name).isEmpty(), 10000);
		return Engine.calls(name);
	}

	/** A new player whose achievements "first" and "eater" (one target of 10) are loaded; gives his id. */
	private static long registerWithTwoAchievements() throws Exception
	{
		register("Pac");
		MsaFeatureRoutes.addAchievement("first", "main");
		MsaFeatureRoutes.addAchievement("eater", "main", 10);
		MsaJniInterface.getAchievements();
		awaitCall("nativeCallbackGetAchievements");
		return MsaLib.getMyProfile().getIdentifier();
	}

	/** What the engine does to log in a new player by nickname. */
	private static void register(String nickname) throws InterruptedException
	{
		MsaJniInterface.registerUser(nickname);
		// The login is done once the engine gets its callback; the clear after it keeps that
		// callback out of the test's assertions.
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		Engine.clear();
	}
}
