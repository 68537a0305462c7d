/*
 * Tests C2DM push handling with no Google service present. Each test starts the game, waits for
 * the core, makes the engine's JInitPushMessages call and catches the REGISTER service intent it
 * sends. Replies are then sent as broadcasts carrying the app's package as category. The receiver
 * turns each into a service intent for PushNotificationReceiver, which the test builds and runs by
 * hand through onHandleIntent. Results are read from the stored registration id, engine callbacks,
 * the server's enabled flag, toasts, notifications, scheduled alarms and the events the game
 * reports.
 */
package com.zenlelor.nusdk.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.zenlelor.drm.DrmTestSupport;
import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.nusdk.NuSdkTestSupport;
import com.zenlelor.nusdk.core.NuCore;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.natives.Engine;
import standin.server.NuSdkRoutes;
import standin.server.PushRoutes;

/** Push messages; the tests play Google's push service by sending its intents. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	/**
	 * Prefix of the C2DM actions; REGISTER, REGISTRATION, RECEIVE and RETRY are formed from it.
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";

	/**
	 * Kept as fields so a test can drive the activity lifecycle and reach the app after
	 * register().
	 */
	private ActivityController<main> game;
	private main activity;
	private Application app;

	/** The game started with the core initialised, then the engine's NUSDKManager.JInitPushMessages; gives the REGISTER request. */
	private Intent register() throws Exception
	{
		game = NuSdkTestSupport.launchGame(false);
		NuSdkTestSupport.awaitCoreInit();
		activity = game.get();
		app = activity.getApplication();
		// The push routes are installed only after the core has initialised.
		PushRoutes.install(NuSdkTestSupport.GAME_KEY);
		NUSDKManager.JInitPushMessages();
		// Idling lets the registration request be sent before it is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		return nextStarted(C2DM + "REGISTER");
	}

	@After
	public void endTheGame()
	{
		// static state: other tests expect no campaign and a game not in the foreground
		AbstractC2DMPushNotificationReceiver.setCampaignId(0);
		NuSdkTestSupport.endGame();
	}

	private Intent nextStarted(String action) throws Exception
	{
		// The one-element array lets the lambda record the intent; each poll drains every queued
		// service start and keeps the last one with the wanted action.
		Intent[] found = new Intent[1];
		DrmTestSupport.waitUntil(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				if (action.equals(i.getAction()))
					found[0] = i;
			return found[0] != null;
		}, 15000);
		return found[0];
	}

	/** Google's service broadcasts the intent; the receiver hands it to the push service, which is run here. */
	private void deliver(Intent intent) throws Exception
	{
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		// The receiver does no work itself: it must start PushNotificationReceiver with the same
		// action, which is asserted, and the test then creates that service and runs it on this
		// thread.
		Intent forService = nextStarted(intent.getAction());
		assertEquals(PushNotificationReceiver.class.getName(), forService.getComponent().getClassName());
		Robolectric.buildService(PushNotificationReceiver.class, forService).create().get().onHandleIntent(forService);
	}

	@Test
	public void registerThenAMessageAndItsClick() throws Exception
	{
		Intent request = register();
		// The request carries the sender id that the receiver class reports.
		assertEquals(AbstractC2DMPushNotificationReceiver.getSenderID(), request.getStringExtra("sender"));

		// A registration id is stored, passed to the engine and enabled on the server.
		deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", C2DMessaging.getRegistrationId(app));
		assertEquals("[nativeGotPushRegID[reg-1]]", Engine.calls("nativeGotPushRegID").toString());
		assertEquals(Boolean.TRUE, PushRoutes.enabled("reg-1"));

		// Type 1 shows a toast; type 2 posts a notification whose id is its campaign, 42.
		deliver(new Intent(C2DM + "RECEIVE").putExtra("testdata", "{\"type\":1,\"text\":\"Toast text\"}"));
		DrmTestSupport.waitUntil(() -> "Toast text".equals(ShadowToast.getTextOfLatestToast()), 5000);
		deliver(new Intent(C2DM + "RECEIVE").putExtra("testdata", "{\"type\":2,\"text\":\"New levels!\",\"campaign\":42}"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(42);
		assertEquals("New levels!", shadowOf(shown).getContentText().toString());

		// a click brings the game back from the background with its intent, whose resume reports it
		game.pause().stop();
		// The game is stopped first so that the click has to bring it back; sending the
		// notification's PendingIntent records a start of the game activity.
		shown.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(activity.getClass().getName(), opened.getComponent().getClassName());
		AtomicInteger clicks = new AtomicInteger();
		// The callback is set before the resume so the click report is counted.
		NuCore.setPushCallback(clicks::incrementAndGet);
		// Handing the intent over through newIntent and resuming with focus makes the game report
		// the click.
		game.newIntent(opened).restart().resume().windowFocusChanged(true);
		DrmTestSupport.waitUntil(() -> clicks.get() == 1, 10000);
		// The click reaches the server as a PUSH.CLICK event for campaign 42.
		assertTrue(NuSdkRoutes.requests().stream().anyMatch(r -> r.startsWith("GET /nusdk/event?type=PUSH.CLICK&campaign_id=42&state=")));
	}

	@Test
	public void serviceNotAvailableRetriesLaterAndUnregisteredDisables() throws Exception
	{
		register();
		// A SERVICE_NOT_AVAILABLE error schedules a retry alarm 30000 ms ahead, and the stored
		// backoff then reads 60000.
		deliver(new Intent(C2DM + "REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 30000, retry.getTriggerAtMs());
		assertEquals(60000, C2DMessaging.getBackoff(app));

		// the alarm goes off: the retry registers again
		retry.operation.send();
		// The alarm reaches the service as RETRY, which, run by hand, sends REGISTER again.
		Intent forService = nextStarted(C2DM + "RETRY");
		Robolectric.buildService(PushNotificationReceiver.class, forService).create().get().onHandleIntent(forService);
		nextStarted(C2DM + "REGISTER");

		deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-2"));
		// An unregistered reply disables the id on the server and clears the stored one to an
		// empty string.
		deliver(new Intent(C2DM + "REGISTRATION").putExtra("unregistered", "com.vellafen.gamestick.pacmantournaments"));
		assertEquals(Boolean.FALSE, PushRoutes.enabled("reg-2"));
		assertEquals("", C2DMessaging.getRegistrationId(app));
	}
}
