package com.zenlelor.namcoworks;

import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static com.zenlelor.namcoworks.GameTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;


import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.natives.Engine;
import standin.server.TwitterRoutes;

/** Twitter from the engine's calls (the build gates it off; the test starts it as main would with the flag on). */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
	@After
	public void tearDown()
	{
		GameTestSupport.leave();
		// Both properties hold this test's server address, so clearing them keeps a later test in
		// the same JVM from reaching it.
		System.clearProperty("twitter.oauth");
		System.clearProperty("standin.twitter.api");
	}

	/** The engine's Tweet, and the Twitter screen it opens. */
	private static ActivityController<TwitterActivity> tweet(main game, String message)
	{
		// The started TwitterActivity is only recorded on the game's shadow and not run, so the
		// test checks the target class and builds the activity from that intent.
		TwitterManager.Tweet(message);
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(TwitterActivity.class, open).setup();
	}

	private static void click(TwitterActivity screen, String button)
	{
		screen.findViewById(main.getIdentifier(button, "id")).performClick();
	}

	@Test
	public void authorisedTweetSucceedsWhileARefusedOrCancelledOneFails() throws Exception
	{
		// The returned base ends with a slash, since the OAuth path is appended straight to it.
		String base = TwitterRoutes.install("tw-key");
		System.setProperty("twitter.oauth", base + "oauth/");
		System.setProperty("standin.twitter.api", base);
		main game = launch().get();
		// Clears the engine calls recorded during launch, so the later call lists hold only what
		// the tweets produced.
		Engine.clear();
		TwitterManager.SetContext(game);
		TwitterManager.InitTWTApp("tw-key", "tw-secret");

		ActivityController<TwitterActivity> screen = tweet(game, "I scored 1200");
		Intent[] page = new Intent[1];
		// The browser intent is started on the application, not on the game, so it is polled
		// there. The one-slot array lets the lambda keep the intent it found.
		waitUntil(() -> (page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
		// the browser: the user approves, and the page sends the app's callback
		HttpURLConnection approve = (HttpURLConnection) new URL(page[0].getData().toString()).openConnection();
		// Redirects are not followed, so the 302's Location, the app's callback URI, can be handed
		// to the screen as the browser would hand it.
		approve.setInstanceFollowRedirects(false);
		assertEquals(302, approve.getResponseCode());
		screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(approve.getHeaderField("Location"))));
		// Pressing the tweet button before the access token arrives would not exercise the
		// authorised post.
		waitUntil(() -> ShadowLog.getLogsForTag("TwitterActivity").stream().anyMatch(l -> l.msg.equals("token retrieved")), 20000);
		click(screen.get(), "buttonTweet");
		waitUntil(() -> screen.get().isFinishing(), 20000);
		assertEquals(Arrays.asList("TweetSucceded[]"), Engine.calls("TweetSucceded"));
		// The server keeps the posted status under id "1" with the exact message text.
		assertEquals(Collections.singletonMap("1", "I scored 1200"), TwitterRoutes.statuses());

		// A blank message. Its button is pressed at once, with no browser round.
		ActivityController<TwitterActivity> again = tweet(game, " ");
		click(again.get(), "buttonTweet");
		waitUntil(() -> again.get().isFinishing(), 20000);
		// Cancelling needs no wait, so by the next line both the blank tweet and the cancelled one
		// have reported TweetFailed.
		click(tweet(game, "later").get(), "buttonCancel");
		assertEquals(Arrays.asList("TweetFailed[]", "TweetFailed[]"), Engine.calls("TweetFailed"));
	}
}
