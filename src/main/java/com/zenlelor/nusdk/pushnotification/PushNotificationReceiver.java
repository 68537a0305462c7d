/*
 * Concrete push service that the system constructs with the sender id and the package and activity
 * names stored by init. Both registration callbacks go through enablePush, which records the
 * enable flag, hands the stored registration id to NUSDKManager, and sends an enable or disable
 * GET to the push notification server. Nothing happens until init has set the main activity.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.util.Log;

import com.zenlelor.namcoworks.NUSDKManager;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.net.WebConnection;

public class PushNotificationReceiver extends AbstractC2DMPushNotificationReceiver
{
	
	public PushNotificationReceiver()
	{
		// These static fields are read when the system creates the service, so MAIN_PACKAGE and
		// MAIN_ACTIVITY are still null if init has not run yet.
		super(SENDER_ID, MAIN_PACKAGE, MAIN_ACTIVITY);
	}
	
	@Override
	protected void onProcessCustomPayloadToImplement(JSONMessagePayload payloadDict)
	{
		// No custom payload handling is needed here.
	}
	
	@Override
	protected void registerWithServerToImplement(Context context, String registrationId)
	{
		// Report the new registration to the push server.
		enablePush(true);
	}
	
	@Override
	protected void unregisterWithServerToImplement(Context context, String registrationId)
	{
		// Report the unregistration to the push server.
		enablePush(false);
	}
	
	public static void enablePush(boolean flag) 
	{
		Log.d("enable_push_java", "flag: " + flag);
		// Without a prior init with a non-null activity, the call returns silently and bEnablePush
		// keeps its old value.
		if (m_mainActivity != null)
		{
			bEnablePush = flag;
			String registrationId = C2DMessaging.getRegistrationId(m_mainActivity.getApplicationContext());
			NUSDKManager.ReceivedPushNotificationID(registrationId);

			StringBuilder strMsg = new StringBuilder();
			// For flag true and id "abc" this gives "?action=enable&DevToken=abc", which is
			// appended directly to the module's server URL.
			strMsg.append("?action=").append((flag ? "enable" : "disable")   ).append("&");
			strMsg.append("DevToken=").append(registrationId      );
			
			WebConnection web = new WebConnection();
			web.enableEncryption(true);
			web.setEncryptionKey(NuCore.getGameKey());
			web.addUniteInitHeader();

			web.sendRequest(NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.PushNotification))+strMsg);
			// Blocks the calling thread until the server answers, so the response body can be
			// logged afterwards.
			web.waitForServerResponse();
			Log.d("NPN_DEBUG", "msg: " + strMsg.toString());
			Log.d("NPN_DEBUG", "res: " + web.getResponseBody());
		}
	}
}
