package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenlelor.nusdk.core.NuCallBack;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.log.UtilLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @class AbstractC2DMPushNotificationReceiver
 * @brief Abstract class that handles Push Notification Messages
 * This is registered below in your application manifest to receive
 * incoming push notifications and pipe them to the parsing mechanism
 * in the NU SDK
 * 
 * @note In order to automatically handle push notifications, the NU SDK uses
 * android.app.IntentService which necessitates this class be abstract. A class
 * that extends this MUST implement the abstract methods onProcessCustomPayloadToImplement,
 * registerWithServerToImplement, and unregisterWithServerToImplement.
 * 
 * <ul>
 * <li> onProcessCustomPayloadToImplement() will be called after receiving a push notification from
 * the server AND subsequently parsed. Therefore, if the server sends JSON objects to the phone
 * the implementation must parse these objects.
 * 
 * <li> registerWithServerToImplement() should broadcast the registration to the server.
 * 
 * <li> unregisterWithServerToImplement() should inform the custom server that this device 
 * is unregistered.
 * </ul>
 * 
 * <br>
 * Example:
 * <pre class="prettyprint">public class PushNotificationReceiver extends AbstractC2DMPushNotificationReceiver
{
	public PushNotificationReceiver()
	{
		super(SENDER_ID, MAIN_PACKAGE, MAIN_ACTIVITY);
	}
	
	@Override
	protected void onProcessCustomPayloadToImplement(JSONMessagePayload payloadDict)
	{
		// THIS METHOD IS NORMALLY USED TO PROCESS CUSTOM MESSAGES FROM THE
		// CLIENT. SINCE OUR TEST APPLICATION DOES NOT MIMIC THIS, IT IS LEFT 
		// INTENTIONALLY BLANK
	}
	
	@Override
	protected void registerWithServerToImplement(Context context, String registrationId)
	{
		// THIS SHOULD BROADCAST THE DEVICE ID IN ADDITION TO ANY CLIENT
		// INFORMATION TO THE SERVER TO REGISTER WITH PUSH NOTIFICATIONS.
	}
	
	@Override
	protected void unregisterWithServerToImplement(Context context, String registrationId)
	{
		// THIS SHOULD BROADCAST AND UNREGISTER OF THIS DEVICE TO THE SERVER.
	}

}</pre>
 * Put the following in your android application manifest:
 * <pre>
 * {@code
 * <uses-permission android:name="android.permission.INTERNET"/>
 * <uses-permission android:name="android.permission.WAKE_LOCK"/>
 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
 * <uses-permission android:name="android.permission.ACCESS_WIFI_STATE"/>
 * <uses-permission android:name="android.permission.VIBRATE"/>
 * <uses-permission android:name="android.permission.RECEIVE_BOOT_COMPLETED"/>
 * <uses-permission android:name="com.zenlelor.nusdksample.permission.C2D_MESSAGE"/>
 * <uses-permission android:name="com.google.android.c2dm.permission.RECEIVE"/>
 * 
 * <application android:label="@string/app_name" android:icon="@drawable/icon" debuggable="true">
 *     <activity android:name=".NUSDKSAMPLEActivity"
 *               android:configChanges="keyboard|keyboardHidden|mnc|orientation"
 *               android:label="@string/app_name"
 *               android:launchMode="singleTop"
 *               android:theme="@android:style/Theme.Holo">
 *         <intent-filter>
 *             <action   android:name="android.intent.action.MAIN" />
 *             <category android:name="android.intent.category.LAUNCHER" />
 *         </intent-filter>
 *         <intent-filter>
 *             <action android:name="com.google.ads.AdActivity" />
 *             <category android:name="android.intent.category.DEFAULT" />
 *             <category android:name="android.intent.category.BROWSABLE" />
 *         </intent-filter>
 *         <intent-filter>
 *             <action   android:name="android.intent.action.VIEW" />
 *             <category android:name="android.intent.category.DEFAULT" />
 *             <category android:name="android.intent.category.BROWSABLE" />
 *             <data android:scheme="nusdkexample" />
 *         </intent-filter>
 *     </activity>
 *     <receiver android:name=".NUSDKSAMPLEAppBroadcastReceiver">
 *         <intent-filter>
 *             <action android:name="android.intent.action.BOOT_COMPLETED" />
 *         </intent-filter>
 *         <intent-filter>
 *             <data android:scheme="package" />
 *             <action android:name="com.zenlelor.nusdksample.action.REFRESH_APP_WIDGET" />
 *         </intent-filter>
 *     </receiver>
 *     <receiver android:name="com.zenlelor.nusdk.pushnotification.C2DMBroadcastReceiver" 
 * 		  		  android:permission="com.google.android.c2dm.permission.SEND">
 *         <intent-filter>
 *             <action android:name="com.google.android.c2dm.intent.REGISTRATION" />
 *             <category android:name="com.zenlelor.nusdksample" />
 *         </intent-filter>
 *         <intent-filter>
 *             <action android:name="com.google.android.c2dm.intent.RECEIVE" />
 *             <category android:name="com.zenlelor.nusdksample" />
 *         </intent-filter>
 *     </receiver>
 *     <activity android:name="com.zenlelor.nusdk.pushnotification.PushNotificationActivity" 
 * 		  		  android:theme="@android:style/Theme.NoTitleBar"/>
 *     <service   android:name=".PushNotificationReceiver" />
 *     <activity android:name="com.zenlelor.nusdk.cm.social.facebook.FacebookAgent"/>
 * </application>
 * </uses-permission>
 * 
 * <br>
 * **** Next add the following to your MAIN MAIN ACTIVITY. (e.g, in your OnCreate() method) ****
 * **** If you don't do this, your gcm-assigned device id will not properly register with the backend. ****
 * 
 * <br>
 * // Initialize push notification services
 * <br>
 * <pre>{@code 
 * PushNotificationReceiver.enablePush(true);
 * AbstractC2DMPushNotificationReceiver.init(this);
 * PushNotificationReceiver.register(this);
 * }</pre>
 */
public abstract class AbstractC2DMPushNotificationReceiver extends IntentService { 
	// Constants

	///////////////////////////////////////////////////////////////////////////////////
	// registration errors
	///////////////////////////////////////////////////////////////////////////////////
	public static final String ERR_ACCOUNT_MISSING                = "ACCOUNT_MISSING";
	public static final String ERR_AUTHENTICATION_FAILED          = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS         = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_SENDER                 = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR       = "PHONE_REGISTRATION_ERROR";
	public static final String ERR_INVALID_PARAMETERS             = "INVALID_PARAMETERS";
	public static final String ERR_SERVICE_NOT_AVAILABLE          = "SERVICE_NOT_AVAILABLE";
	
	// Dialogs
	public static final int BTN_CLOSE               = 0;
	public static final int BTN_CLOSE_AND_VIEW      = 1;
	
	// Alert Types
	public static final int ALERT_SILENT            = 999;
	public static final int ALERT_FAILED            = -1;
	public static final int ALERT_DIALOG            = 0;
	public static final int ALERT_TOAST             = 1;
	public static final int ALERT_STATUSBAR         = 2;
	
	// Intents
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_RETRY                    = "com.google.android.c2dm.intent.RETRY";
	private static final String C2DM_INTENT                   = "com.google.android.c2dm.intent.RECEIVE";

	// Extras in the registration callback intents.
	public static final String EXTRA_UNREGISTERED     = "unregistered";
	public static final String EXTRA_ERROR            = "error";
	public static final String EXTRA_REGISTRATION_ID  = "registration_id";

	private static final String TAG                    = "C2DM_REGID";
	private static final String PROCESS_WAKELOCK_KEY_ROOT  = "namco.wireless.push.MessageProcWakeLock";
	private static final String WAKELOCK_KEY  = "namco.wireless.push.C2DMWakeLock";
	
	// Package and activity passed to the constructor
	private static String mMainActivity;
	private static String mMainPackage;
	private static PowerManager.WakeLock mWakeLock;
	
	/** \brief The sender ID defined Google Cloud Push Notification (GCM) sa part of our push service 
	 * We need this to register to the server in order to get push notifications */
	protected static String SENDER_ID = "sender@mail.example";
	
	/** \brief Main package of our application. I.E. com.zenlelor.nusdksample */
	protected static String MAIN_PACKAGE;
	/** \brief Main activity of our application (class name). I.E. com.zenlelor.nusdksample.NUSDKSAMPLEActivity */
	protected static String MAIN_ACTIVITY;
	
	/** \brief Main Activity where the context of our application lives */
	protected static Context m_mainActivity=null; 
	
	/** \brief Toggle to enable/disable push from outside this class */
	public static boolean bEnablePush = true;
	
	/** \brief Latest push notification campaign id */
	private static int nCampaignId = 0;
	
	/** \brief Instance of what type of button layout we have */
	static boolean m_bPushNotificationOneButton = false;
	
	/** \brief Message count so we don't overwrite wakelocks */
	private static int iMessageCount = 0;
	
	/**
	 * Initialize Push Notifications
	 * @param p_mainActivity The {@link Activity} where the context of our application lives
	 */
	public static void init(Activity p_mainActivity)
	{ 	
		// A null activity reports an error and leaves any earlier package, activity and context in
		// place.
		if (p_mainActivity == null)
		{
			NuCore.notifyErrorListener(new PushNotificationErrors.Initialize("AbstractC2DMPushNotificationReceiver.init: Passed Activity is null."));
		}
		else
		{
			m_mainActivity = p_mainActivity; 
			MAIN_PACKAGE   = p_mainActivity.getPackageName();
			MAIN_ACTIVITY  = p_mainActivity.getClass().getName();
		}
	}
	
	/** Set to TRUE if you want to have WANDIOS style 1-button push up */
	public static void setOneButtonPush(boolean one)
	{
		m_bPushNotificationOneButton = one;
	}

	public static boolean oneButtonPush()
	{
		return m_bPushNotificationOneButton;
	}

	/** C2DM Broadcast Reciever (non-static constructor); this is called
	 * automatically be the Android operating system.
	 * Note that the package and activity parameters are currently only used
	 * to hold those vars for later use through getters.
     * @param packageName [In] The name of the package to send the notification to
     * @param activityName [In] The activity name to launch.
	 */
	public AbstractC2DMPushNotificationReceiver(String senderID, String packageName, String activityName)
	{ 
		// The senderID is passed on as the IntentService name
		super(senderID);
		
		// Every instance overwrites these statics. PushNotificationReceiver passes MAIN_PACKAGE
		// and MAIN_ACTIVITY, which stay null until init() has run.
		mMainPackage = packageName; 
		mMainActivity = activityName; 
	}
	
	/** Push notification campaign ID **/
	public static int getCampaignId()
	{
		return nCampaignId;
	}
	
	/** Push notification campaign ID **/
	public static void setCampaignId(int nCampaignId)
	{
		AbstractC2DMPushNotificationReceiver.nCampaignId = nCampaignId;
	}

	public static String getMainPackage()
	{
		return mMainPackage;
	}

	public static String getMainActivity()
	{
		return mMainActivity;
	}
	
	public static String getSenderID()
	{
		return SENDER_ID;
	}
	
	private void onMessage(Context context, Intent intent)
	{
		UtilLog.d(TAG, "onMessage() called");
		// The count goes up before the extras check, so every RECEIVE intent advances the number
		// used in the wake lock tag, even one without extras.
		iMessageCount++;

		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			// Only the "testdata" extra is read. Its text must be a JSON object, or the message is
			// dropped after the log line in the catch block.
			final String msg = (String) extras.get("testdata");
			try
			{
				// Strings are loaded at most once per process, and always before parseJSONMessage
				// runs.
				if (!NuCore.isNUStringsLoaded())
					NuCore.initNUStrings(context);

				final JSONObject json = new JSONObject(msg);
				UtilLog.d(TAG, "onMessage> " + msg);
			
				PushLauncherUtils.parseJSONMessage(context, json);
				
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// Each message takes its own partial wake lock, so the device stays awake while
				// the payload handler runs on its thread, even after onHandleIntent has returned
				// and released the shared lock.
				final PowerManager.WakeLock procWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PROCESS_WAKELOCK_KEY_ROOT+iMessageCount);
				procWakeLock.acquire();
				
				// The custom handler runs on a separate thread and onMessage does not wait for it.
				// The per-message lock is released only after the handler returns.
				Thread procWakeLockThread = new Thread(new Runnable() {
					@Override
					public void run()
					{
						onProcessCustomPayloadToImplement(new JSONMessagePayload(json));
						procWakeLock.release();
					}
				});
				
				procWakeLockThread.setName("C2DMPushNotificationReceiver-procWakeLockThread");
				procWakeLockThread.start();
			}
			catch (JSONException e)
			{
				UtilLog.d(TAG,"parseJSONMessage> EXCEPTION: " + e.getMessage());
			}
		}
	}
	
	private void onRegisterFailure(Context context, String errorId)
	{
		// errorId is not used here; the only effect of a failure is a UI update broadcast.
		context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
	}

	private void onRegisterSuccess(Context context, String registrationId) throws IOException
	{
		registerWithServerToImplement(context, registrationId);
	}
	
	private void onUnregistered(Context context)
	{
		// The stored id is read before it is cleared, so the subclass can report which id went
		// away.
		String deviceRegistrationID = C2DMessaging.getRegistrationId(context);
		unregisterWithServerToImplement(context, deviceRegistrationID);
		C2DMessaging.clearRegistrationId(context);
	}

	@Override
	public final void onHandleIntent(Intent intent)
	{
		Context context = this.getApplicationContext();

		// getAction() is dereferenced directly, so every intent reaching this service must carry
		// an action. Intents with other actions are ignored, but the shared lock below is still
		// released.
		if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT))
		{
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals(C2DM_INTENT))
		{
			onMessage(context, intent);
		}
		else if (intent.getAction().equals(C2DM_RETRY))
		{
			register(context);
		}
		
		// go ahead and release wakelock
		mWakeLock.release();
	}
	
	/**
	 * Running an intent inside the service, which handles the wakelock
	 */
	public static void runIntentInService(Context context, Intent intent)
	{
		// The lock is created once per process and then reused. Android wake locks are reference
		// counted by default, so each acquire here needs one matching release in onHandleIntent.
		if (mWakeLock == null) 
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		
		mWakeLock.acquire();
		// The target is always the PushNotificationReceiver class in this package, whichever
		// subclass the app declares.
		intent.setClassName(context, "com.zenlelor.nusdk.pushnotification.PushNotificationReceiver");
		
		context.startService(intent);
	}

	private void handleRegistration(Context context, Intent intent)
	{
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
		UtilLog.d(TAG, "dmControl: registrationId = " + registrationId + ", error = " + error + ", removed = " + removed);

		// Order of precedence: an "unregistered" extra wins over an error, and an error wins over
		// an id. The id is stored only when neither of the others is present.
		if (removed != null)
		{
			onUnregistered(context);
		}
		else if (error != null)
		{
			C2DMessaging.clearRegistrationId(context);

			// we are not registered, can try again
			UtilLog.e(TAG, "Registration error " + error);
			// Registration failed
			onRegisterFailure(context, error);

			// Only SERVICE_NOT_AVAILABLE is retried. The alarm broadcasts the RETRY action, which
			// comes back to onHandleIntent and calls register(). The backoff doubles each time; a
			// stored 2000 ms becomes 4000, then 8000.
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error))
			{
				long backoffTimeMs = C2DMessaging.getBackoff(context);

				UtilLog.d(TAG, "Scheduling registration retry, backoff = " + backoffTimeMs);
				Intent retryIntent = new Intent(C2DM_RETRY);
				// Request code 0 and flags 0 give the same PendingIntent every time, so a new
				// alarm replaces any earlier retry that is still pending.
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0 /* requestCode */, retryIntent, 0 /* flags */);

				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME does not wake the device. The retry fires at the first wake
				// after the backoff has passed.
				am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoffTimeMs, retryPIntent);

				// Next retry should wait longer.
				backoffTimeMs *= 2;
				C2DMessaging.setBackoff(context, backoffTimeMs);
			}
		}
		else
		{
			try
			{
				// The id is stored before the server hook runs, so later getRegistrationId calls
				// see it. An IOException from the hook leaves the id stored.
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegisterSuccess(context, registrationId);
			}
			catch (IOException ex)
			{
				UtilLog.e(TAG, "Registration error " + ex.getMessage());
			}
		}
	}

	public static void setPushCallback(NuCallBack callback)
	{
		NuCore.setPushCallback(callback);
	}
	
	public static void register(final Context context)
	{
		// Polls every 3 s until the SDK reports a successful init, with no limit, and each call
		// starts another such thread. Below FROYO the thread sends nothing.
		new Thread()
		{
	        public void run() 
	        {
	        	// Need to wait for sdk to initialize
	        	while(!NuCore.isInitSuccessfull())
	        	{
					try 
					{
						Thread.sleep(3000);
					} 
					catch (Exception e) 
					{
					}
	        	}

	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	    		{
	    			UtilLog.d(TAG, "public static void register(final Context context)");
	    			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    			registrationIntent.setPackage("com.google.android.gsf");
	    			// Sets the app name in the intent
	    			registrationIntent.putExtra("app", PendingIntent.getBroadcast(context /* context */, 0 /* requestCode */, new Intent() /* empty intent so it doesn't regcursively call itself */ , 0 /* flags */));
	    			// SENDER_ID is read only when the wait ends, so a changePushSenderID call made
	    			// before that point takes effect.
	    			registrationIntent.putExtra("sender", SENDER_ID);
	    			context.startService(registrationIntent);
	    		}
	        }
        }.start();
	}

	public static void unregister(final Context context)
	{
		// Unlike register, this does not wait. If init has not yet succeeded, the call does
		// nothing.
		if (NuCore.isInitSuccessfull())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				Intent regIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				regIntent.setPackage("com.google.android.gsf");
				regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0 /* requestCode */, new Intent() /* empty intent so it doesn't regcursively call itself */ , 0 /* flags */));
				context.startService(regIntent);
			}
		}
	}

	public static void changePushSenderID(String senderID)
	{
		// Only later registrations pick this up. The IntentService name uses SENDER_ID as it
		// stands when an instance is constructed.
		SENDER_ID = senderID;
	}
	
	/**
	 * Called on a worker thread, with a per-message wake lock held until it returns.
	 */
	protected abstract void onProcessCustomPayloadToImplement(JSONMessagePayload payloadDict);
	
	/**
	 * Called on the IntentService worker thread, after the new id has been stored.
	 */
	protected abstract void registerWithServerToImplement(Context context, String registrationId);
	
	protected abstract void unregisterWithServerToImplement(Context context, String registrationId);

}
