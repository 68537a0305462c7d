/*
 * Runs the Nook licensing check for a DRMLicensing host activity. onCreate either accepts a
 * validation stored earlier, or registers a response receiver, broadcasts an authorization request
 * and shows a progress screen. When the response arrives, a background thread waits four seconds
 * and calls continueApp. continueApp allows the app, grants a grace run or falls back to a retry
 * screen. Static fields (currentInstance, licenseAct, isRetrying, authValue) carry state across
 * the handler-posted re-entries into onCreate, so each pass sees the same host activity and mode.
 */
package com.pelvelio.LicensingLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.drm.DRMModule;
import com.zenlelor.drm.R;

public class BNLicense extends BaseDRM
{
	/**
	 * Failure-reason extra from the latest response broadcast, or 0 when that extra is absent.
	 */
	public static int authErrorValue;
	/**
	 * Authorization extra from the latest response. continueApp treats only 1 as authorized; a
	 * missing extra reads as 0 and leads to the retry screen.
	 */
	public static int authValue;
	private ProgressBar progress;
	private TextView textView;
	/**
	 * Handed to DRMLicensing.setMaxGraceRuns on every onCreate, replacing that class's default of
	 * 3. It is also the fallback count in loadPrefs.
	 */
	public static int N_GRACE_RUNS = 6;
	/**
	 * Static so it survives the posted onCreate re-entries. When true, onCreate shows a retry
	 * screen instead of sending a new request.
	 */
	private static boolean isRetrying = false;
	long currentTime;
	private IntentFilter mBNAuthCheckIntentFilter;
	/**
	 * Non-null only while a request is outstanding. unregisterReceiver treats null as already
	 * unregistered, so calls from both continueApp and forceExit unregister at most once.
	 */
	private BroadcastReceiver mBNAuthCheckReceiver = null;
	private Button retryButton;
	private Button exitButton;
	/**
	 * Its package name and simple name go into the request extras, and its simple name also forms
	 * the response action.
	 */
	private Class<?> mainActivityClass = null;
	public Display display;
	/**
	 * Refreshed by isOnline on every onCreate; it picks which retry layout is shown.
	 */
	public static boolean m_bIsOnline = false;
	public static int m_nGraceRuns = 0;
	/**
	 * The instance that last ran onCreate. The receiver thread and the posted runnables reach
	 * continueApp and onCreate through it.
	 */
	static BNLicense currentInstance;
	static boolean wasValidated = false;

	static DRMLicensing licenseAct = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that initializes this class. The
	 * runnables it runs replace the content view, so that thread must be the UI thread.
	 */
	static final Handler mHandler = new Handler();



	public BNLicense(Class<?> mainClass)
	{
		mainActivityClass = mainClass;
	}

	// *** ACTUAL LICENSING ROUTINES ***//

	@Override
	public void onCreate(DRMLicensing act)
	{
		// Sets BaseDRM.licAct, which isConnected and every send* call use, so it has to come
		// first.
		super.onCreate(act);
		DRMLicensing.DRM_STR = "DRM_NOOK";
		currentInstance = this;
		DRMLicensing.setMaxGraceRuns(N_GRACE_RUNS);
		licenseAct = act;
		Log.i(getClass().getSimpleName(), "BNLicense Oncreate");
		// Restores this class's own grace count and validated flag from PMPrefs. These are
		// separate from DRMLicensing's prefs file.
		loadPrefs(act.getApplication());
		m_bIsOnline = isOnline();
		

		// A validation stored by DRMLicensing skips the broadcast entirely.
		if (licenseAct.hasLicenseBeenValided())
		{
			continueAppWasValidated();
		}
		else
		{
			if (isRetrying)
			{
				if (m_bIsOnline)
				{
					// The layout follows the current isOnline result, not the reason continueApp
					// gave for retrying.
					act.setContentView(R.layout.bn_retry_fail);
					textView = (TextView) act.findViewById(R.id.bn_error);
				}
				else
				{
					act.setContentView(R.layout.bn_retry_no_net);
					textView = (TextView) act.findViewById(R.id.retry_text);
				}

				display = act.getWindowManager().getDefaultDisplay();
				retryButton = (Button) act.findViewById(R.id.retry_button);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setWidth(display.getWidth() / 2);
				retryButton.setOnClickListener( new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						// Clearing the flag first sends the posted onCreate down the request
						// branch, so it broadcasts a fresh request.
						isRetrying = false;
						mHandler.post(new Runnable() 
						{
							public void run()
							{
								currentInstance.onCreate(licenseAct);
							}
						});
					}
				});

				exitButton = (Button) licenseAct.findViewById(R.id.exit_button);
				exitButton.setVisibility(View.VISIBLE);
				exitButton.setWidth(display.getWidth() / 2);
				exitButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						// Denies the app through sendDontAllow after the native AIA call.
						isRetrying = false;
						DRMLicensing.AIA();
						sendDontAllow();
					}
				});
			}
			else
			{
				licenseAct.setContentView(R.layout.drmmenu);
				progress = (ProgressBar) licenseAct.findViewById(R.id.progress_bar);
				textView = (TextView) licenseAct.findViewById(R.id.drm_menu_text);

				// The receiver is registered before the broadcast goes out, so a quick response is
				// not missed.
				setupBNAuthCheckIntentReceiver();

				Intent pcIntent = new Intent(Constants.ACTION_APP_AUTHORIZATION_CHECK_REQUEST);
				pcIntent.putExtra(Constants.APP_EAN, DRMModule.settings().get(DRMModule.Settings.ID.NOOK_EAN));
				pcIntent.putExtra(Constants.APP_PACKAGE, mainActivityClass.getPackage().getName());
				pcIntent.putExtra(Constants.APP_CLASS, mainActivityClass.getSimpleName());
				licenseAct.sendBroadcast(pcIntent);
				progress.setVisibility(View.VISIBLE);
				textView.setText(licenseAct.getResources().getString(R.string.drm_validating));
			}
		}
	} // *** end onCreate() ***//

	private void setupBNAuthCheckIntentReceiver()
	{
		mBNAuthCheckReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				authValue = intent.getIntExtra(Constants.APP_AUTHORIZATION, 0);
				authErrorValue = intent.getIntExtra(Constants.APP_AUTHORIZATION_FAILURE_REASON, 0);

				// continueApp runs on this thread after the delay; only its re-entry into onCreate
				// is posted to mHandler.
				Thread d = new Thread() // background thread
				{
					public void run()
					{
						try
						{
							// An interrupted sleep is ignored, and continueApp still runs.
							sleep(4000);
						}
						catch (Exception e)
						{

						}

						currentInstance.continueApp();
					}
				}; // end of background thread....
				d.start();
			}
		};
		// For example, a main class named Game listens for the action made of the prefix followed
		// by ".Game".
		mBNAuthCheckIntentFilter = new IntentFilter(
				Constants.ACTION_APP_AUTHORIZATION_CHECK_RESPONSE_PREFIX + "." + mainActivityClass.getSimpleName()); // response action is keyed by this app's class name
		licenseAct.registerReceiver(mBNAuthCheckReceiver, mBNAuthCheckIntentFilter);
	}

	/**
	 * Handles a validation stored earlier. Offline with a grace run available, it reports no
	 * connection. Offline without one, it shows the retry screen. Online, it allows without
	 * sending a request and without checking authValue.
	 */
	protected void continueAppWasValidated()
	{
		if (!licAct.isConnected())
		{
			if (licenseAct.canGraceRun())
			{
				DRMLicensing.AIA();
				sendNoConnection();
			}
			else
			{
				isRetrying = true;
				mHandler.post(new Runnable() 
				{
					public void run()
					{
						currentInstance.onCreate(licenseAct);
					}
				});
			}
		}
		else
		{
			DRMLicensing.AIA();
			DRMLicensing.NA(1);
			// Lets allowApp's saved prefs reset the grace count on this licensed launch.
			DRMLicensing.setEnableResetGraceRuns(true);
			// 0 makes BaseDRM.sendAllow call allowApp.
			sendAllow(0);
		}
		return;
	}

	protected void continueApp()
	{
		// Unregistering first means later response broadcasts are ignored once a decision is made.
		unregisterReceiver();

		if (!licAct.isConnected())
		{
			if (licenseAct.canGraceRun())
			{
				DRMLicensing.AIA();
				sendNoConnection();
			}
			else
			{
				isRetrying = true;
				mHandler.post(new Runnable() 
				{
					public void run()
					{
						currentInstance.onCreate(licenseAct);
					}
				});
			}
		}
		else if (authValue == 1)
		{
			DRMLicensing.AIA();
			DRMLicensing.NA(1);
			DRMLicensing.setEnableResetGraceRuns(true);
			sendAllow(0);
		}
		else
		{
			isRetrying = true;
			mHandler.post(new Runnable() 
			{
				public void run()
				{
					currentInstance.onCreate(licenseAct);
				}
			});
		}
		Log.i("PacBNLICENSE", "BNLicense auth: " + authValue);
		return;
	}

	/**
	 * Checks network type 1 and then type 0. Any exception, such as a missing NetworkInfo for that
	 * type, is swallowed and the next check runs, ending in false.
	 */
	public boolean isOnline() 
	{
		ConnectivityManager connec = (ConnectivityManager) licenseAct.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			if (connec.getNetworkInfo(1).isConnectedOrConnecting() ) 
				return true;
		}
		catch(Exception e)
		{

		}
		try
		{
			if (connec.getNetworkInfo(0).isConnectedOrConnecting()) 
				return true;
		}
		catch(Exception e)
		{

		}
		return false;
	}

	// Storing the settings
	public static void savePrefs(Context context)
	{
		try
		{
			// Writes keys GR and WV to the private PMPrefs file with a synchronous commit.
			SharedPreferences pref = context.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("GR", m_nGraceRuns);
			editor.putBoolean("WV", wasValidated);
			editor.commit();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	// Loading the settings
	public static void loadPrefs(Context context)
	{
		try
		{
			SharedPreferences pref = context.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE);
			// With no stored value, the count starts at N_GRACE_RUNS.
			m_nGraceRuns = pref.getInt("GR", N_GRACE_RUNS);
			wasValidated = pref.getBoolean("WV", false);
			
		}
		catch (Exception e)
		{
			m_nGraceRuns = N_GRACE_RUNS;
			wasValidated = false;
			// Resets to defaults and rewrites them. This uses licenseAct, which onCreate sets
			// before calling loadPrefs.
			savePrefs(licenseAct.getApplication());
		}
	}

	protected void unregisterReceiver()
	{
		if (mBNAuthCheckReceiver != null)
		{
			licenseAct.unregisterReceiver(mBNAuthCheckReceiver);
			mBNAuthCheckReceiver = null;
		}
	}

	@Override
	public void handleNoLicense()
	{
		licAct.finish();
	}

	@Override
	public void forceExit()
	{
		// Only stops listening for the response. DRMLicensing finishes the activity itself after
		// calling this on back, menu or leave hint.
		unregisterReceiver();
	}
}
