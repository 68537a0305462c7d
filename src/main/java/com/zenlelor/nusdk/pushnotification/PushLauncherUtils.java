/*
 * Turns a parsed push message into output the user sees. A silent message stops after its campaign
 * id is stored. A toast is posted to the main thread, because the caller may run on another
 * thread. Every other type builds one notification whose id is the campaign id. Both its content
 * and its optional OK action open the intent built by launchIntent.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenlelor.util.LocalizedString.LocalizedStringManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a push message. Keys: "type" (0 dialog and 2 status bar: a notification; 1 toast; 999
 * silent), "text", "campaign" (the campaign id). Opening the notification starts the app's main
 * activity with the extra "onClick", which the core reports as a push click.
 */
public class PushLauncherUtils
{
	private static final String CHANNEL = "nusdk_push";

	public static void parseJSONMessage(final Context context, JSONObject message) throws JSONException
	{
		// A message without "type" is shown as a status bar notification.
		int type = message.optInt("type", AbstractC2DMPushNotificationReceiver.ALERT_STATUSBAR);
		final String text = message.optString("text", "");
		// The campaign id is stored even for silent messages. A missing campaign gives 0, so such
		// messages share notification id 0.
		AbstractC2DMPushNotificationReceiver.setCampaignId(message.optInt("campaign", 0));

		if (type == AbstractC2DMPushNotificationReceiver.ALERT_SILENT)
			return;
		if (type == AbstractC2DMPushNotificationReceiver.ALERT_TOAST)
		{
			new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
			return;
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; creating a channel that already exists changes
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
		Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		// Falls back to a system icon when the app declares no icon.
		b.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
			.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
			.setContentText(text)
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		if (!AbstractC2DMPushNotificationReceiver.oneButtonPush())
			b.addAction(0, LocalizedStringManager.getLocalizedString("OK_BUTTON"), PendingIntent.getActivity(context, 1, launchIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// A new message with the same campaign id replaces the earlier notification.
		nm.notify(AbstractC2DMPushNotificationReceiver.getCampaignId(), b.build());
	}

	/** The app's main activity (as init or the receiver named it, else the launcher's) with "onClick". */
	private static Intent launchIntent(Context context)
	{
		String pkg = AbstractC2DMPushNotificationReceiver.getMainPackage();
		String activity = AbstractC2DMPushNotificationReceiver.getMainActivity();
		Intent i;
		if (pkg != null && activity != null)
			i = new Intent().setClassName(pkg, activity.startsWith(".") ? pkg + activity : activity);
		else
			i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// If the app has no launcher activity, an empty intent is used, so the extra and flags can
		// still be added.
		if (i == null)
			i = new Intent();
		i.putExtra("onClick", true);
		// NEW_TASK is needed to start an activity from a context that is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
}
