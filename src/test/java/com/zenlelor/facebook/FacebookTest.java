/*
 * Exercises FacebookManager as the engine calls it. A system property points the Graph service at
 * locally installed routes that know one user and 60 friends. Each test launches the game,
 * initialises the Facebook app, calls the manager, and then plays the log-in activity's result
 * back into the game. The assertions read the callbacks the engine recorded and wait for them,
 * because the answers arrive asynchronously. Log-in can only start after installLogIn has
 * registered an activity for the log-in action.
 */
package com.zenlelor.facebook;

import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static com.zenlelor.namcoworks.GameTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.GraphService;
import com.facebook.Session;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.namcoworks.main;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.natives.Engine;
import standin.server.FacebookRoutes;

/** Facebook from the engine's calls: log-in, friends, log-out, posts and invites. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private main game;

	@Before
	public void setUp() throws Exception
	{
		Engine.clear();
		// The property is set before launch and InitApp, so every Graph request goes to the
		// installed routes.
		System.setProperty(GraphService.BASE_PROPERTY, FacebookRoutes.install());
		FacebookRoutes.user("fb-token", "100", "Ann", "Example");
		for (int i = 0; i < 60; i++)
		{
			// Only friend 7 is flagged true; the invite test expects f7 alone in
			// SendInvitesFinished.
			FacebookRoutes.friend("fb-token", "f" + i, "Friend " + i, i == 7);
		}
		game = launch().get();
		FacebookManager.InitApp("fb-app", "Game", "http://example.com/game", "Play");
	}

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
		// The active session is cleared, so the next test starts logged out.
		Session.setActiveSession(null);
		System.clearProperty(GraphService.BASE_PROPERTY);
	}

	/** Facebook's log-in activity, from now on present on the device. */
	private static void installLogIn() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		ComponentName login = new ComponentName(ctx.getPackageName(), "facebook.LoginActivity");
		// Without this resolvable activity, Login has nothing to start and reports
		// DidNotLogin[false].
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(login);
		IntentFilter filter = new IntentFilter(Session.LOGIN_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(login, filter);
	}

	/** The log-in activity answers with the account's token. */
	private void logInWith(String token)
	{
		// Idling first lets the game's pending start-for-result of the log-in activity be posted,
		// so it can be read and answered.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
		shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(Session.ACCESS_TOKEN, token));
	}

	private static List<String> await(String name) throws InterruptedException
	{
		waitUntil(() -> !Engine.calls(name).isEmpty(), 20000);
		return Engine.calls(name);
	}

	@Test
	public void loginRefusedThenTheTestsLoginSendsTheFriendsAskedForThenLogout() throws Exception
	{
		FacebookManager.Login();
		// No log-in activity is installed yet, so the log-in fails at once.
		assertEquals(Arrays.asList("DidNotLogin[false]"), await("DidNotLogin"));

		installLogIn();
		FacebookManager.GetFriendsList();
		logInWith("fb-token");
		await("EndSendingFriendsList");
		assertEquals(Arrays.asList("UserLogedIn[Ann Example]"), Engine.calls("UserLogedIn"));
		assertEquals("Ann", FacebookManager.GetFirstName());
		assertEquals(Arrays.asList("StartSendingFriendsList[60]"), Engine.calls("StartSendingFriendsList"));
		List<String> blocks = Engine.calls("AddFriendsToList");
		// The 60 friends arrive in two blocks: names Friend 0 to 49 with ids f0 to f49, then names
		// 50 to 59 with ids up to f59. Each block lists its names before its ids.
		assertEquals(2, blocks.size());
		assertTrue(blocks.get(0), blocks.get(0).contains("Friend 49], [f0,"));
		assertTrue(blocks.get(1), blocks.get(1).startsWith("AddFriendsToList[true, [Friend 50,") && blocks.get(1).endsWith("f59]]"));

		// Cleared so the await below finds only the log-out's DidNotLogin, not the one from the
		// first refused log-in.
		Engine.clear();
		FacebookManager.Logout();
		assertEquals(Arrays.asList("DidNotLogin[false]"), await("DidNotLogin"));
		assertEquals("", FacebookManager.GetFirstName());
	}

	@Test
	public void postsAndInvitesReportTheirDialogs() throws Exception
	{
		installLogIn();
		FacebookManager.Post("High score", "http://example.com/game", "http://example.com/icon.png", "1200 points");
		// Post first asks for log-in, and its dialog only completes after the token answer
		// arrives.
		logInWith("fb-token");
		assertEquals(Arrays.asList("DialogCompleted[true]"), await("DialogCompleted"));

		FacebookManager.Post("", "", "", "");
		// The empty post gets a (#100) error back from the routes, and it reaches the engine
		// through DialogFailed.
		assertTrue(await("DialogFailed").get(0).contains("(#100) Missing message or attachment"));

		// Cleared so the DialogCompleted check below counts only the invite's dialog, not the
		// earlier post.
		Engine.clear();
		FacebookManager.SendRequest("Play with me", true);
		assertEquals(Arrays.asList("SendInvitesFinished[true, [f7]]"), await("SendInvitesFinished"));
		assertEquals(Arrays.asList("DialogCompleted[true]"), Engine.calls("DialogCompleted"));
	}
}
