package com.zenlelor.nusdk.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION, RECEIVE and RETRY intents and hands them to the
 * PushNotificationReceiver service, holding a wake lock until the service has handled them.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// final, so subclasses cannot change this hand-off to the service.
		AbstractC2DMPushNotificationReceiver.runIntentInService(context, intent);
	}
}
