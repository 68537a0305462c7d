/*
 * Host activity for licensing. It loads the native library, reads persisted launch state, runs the
 * signature check once, then hands control to the configured BaseDRM through drm.onCreate. The DRM
 * reports back through allowApp, dontAllowApp, noConnection or error, which update grace-run and
 * validation prefs and call native hooks. drm must be set through setDRM before onCreate, and
 * mainClass before the signature check or DTATask runs. NT_DTA schedules DTATask, which starts
 * mainClass for status 0 and calls handleNoLicense otherwise.
 */
package com.pelvelio.LicensingLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zenlelor.drm.DRMModule;
import com.zenlelor.drm.R;

import java.util.Timer;
import java.util.TimerTask;

public class DRMLicensing extends Activity
{
	/**
	 * Non-daemon timer used only by NT_DTA.
	 */
	Timer timer = new Timer("D", false);
	private static ConnectivityManager connectMgr;
	public static boolean isFirstLaunch = false;
	/**
	 * Reloaded from prefs key GR in every onCreate.
	 */
	public static int nGraceRuns = 0;
	public static boolean wasLicenseValided = false;

	// Determines whether or not we're checking the signature by default...
	private static String Sig = "";
	/**
	 * When true, checkSig runs only on launches whose prefs lack "CS" set to true.
	 */
	private static boolean CHECKSIG = true;
	private static boolean PRINTSIG = false;
	/**
	 * Default cap of 3; BNLicense replaces it with its own N_GRACE_RUNS.
	 */
	private static int MAX_GRACE_RUNS = 3;
	public native void I();
	
	/**
	 * Set on a user exit; allowApp, dontAllowApp, error and noConnection do nothing once it is
	 * true.
	 */
	private static boolean m_bExit = false;
	/**
	 * True until a licensing result arrives. onUserLeaveHint exits only while it holds.
	 */
	private static boolean m_bCanExit = false;
	/**
	 * Set by NT_DTA so the hand-off delay cannot be cut short by onUserLeaveHint.
	 */
	private static boolean m_bDone = false;
	
	private static boolean canGraceRun = true; // Disables grace runs if false
	private static boolean resetGraceRuns = true; // Resets grace runs on a
													// licensed launch
	public static String DRM_STR = "";
	private static String prefsFile = "";
	private static Class<?> mainClass = null;

	public static String DRM_VALIDATION_EVENT = "DRM_Event_Validation";
	public static String DRM_RES_MM = "RESPONSE MISMATCH";
	public static String DRM_MM = "MISMATCH";
	public static String DRM_LR = "LICENSED_RESPONSE";
	public static String DRM_NLR = "NOT_LICENSED_RESPONSE";
	public static String DRM_E = "_error";
	public static String DRM_CE = "_Connection_Error";
	public static String DRM_NC = "NO_CONNECTION";
	public static String DRM_NC2 = "NO CONNECTION";
	public static String DRM_C = "CONNECTION";
	public static String DRM_U = "UNEXPECTED";
	public static String DRM_SIG = "SIGNATURE CHECK";
	public static String DRM_CFM = "Check for Match";
	public static String DRM_F = "Failed";

	private static BaseDRM drm = null;

	static
	{
		// Runs at class initialization. The native methods below need this library.
		System.loadLibrary("sUtil");
	}

	// *** ACTUAL LICENSING ROUTINES ***//
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		I();
		
		m_bExit = false;
		m_bCanExit = true;
		m_bDone = false;
		// These defaults apply when the prefs file lacks keys FL, WV or GR.
		isFirstLaunch = true;
		nGraceRuns = 0;
		wasLicenseValided = false;

		// Open the preferences file
		SharedPreferences pref = this.getSharedPreferences(prefsFile, MODE_PRIVATE);
		isFirstLaunch = pref.getBoolean("FL", isFirstLaunch);
		wasLicenseValided = pref.getBoolean("WV", wasLicenseValided);
		nGraceRuns = pref.getInt("GR", nGraceRuns);

		if (PRINTSIG)
			printSig();
		if (CHECKSIG)
		{
			boolean bPS = pref.getBoolean("CS", false);
			if (bPS == false)
			{
				checkSig();
				// Storing CS as true means later launches skip the check.
				pref.edit().putBoolean("CS", true).commit();
			}
		}

		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// We don't have a title on the dialogs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// We run in full screen mode.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Throws if setDRM was never called.
		drm.onCreate(this);
	} // *** end onCreate() ***//

	@Override
	public boolean onKeyDown(int kCode, KeyEvent evt)
	{
		boolean retVal = false;
		switch (kCode)
		{
			// Back and menu both exit. forceExit lets the DRM release its receiver, and returning
			// true consumes the key.
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				m_bExit = true;
				drm.forceExit();
				finish();
				retVal = true;
				break;
			default:
				break;
		}
		return retVal;
	}

	public static void setSig(String sig)
	{
		Sig = sig;
	}

	public void printSig()
	{
		String sigChars = "";
		PackageManager pm = getPackageManager();
		try
		{
			PackageInfo pmInfo = pm.getPackageInfo(mainClass.getPackage()
					.getName(), PackageManager.GET_SIGNATURES);
			// Uses only the first signature of the main class's package.
			sigChars = String.copyValueOf(pmInfo.signatures[0].toChars());
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public void checkSig()
	{
		String sigChars = "";
		PackageManager pm = getPackageManager();
		try
		{
			PackageInfo pmInfo = pm.getPackageInfo(mainClass.getPackage()
					.getName(), PackageManager.GET_SIGNATURES);
			sigChars = String.copyValueOf(pmInfo.signatures[0].toChars());
			String s = Sig;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public static void setDRM(BaseDRM drmInst)
	{
		drm = drmInst;
	}

	public static void setSharedPrefsFile(String prefs)
	{
		prefsFile = prefs;
	}

	public static void setMainClass(Class<?> cls)
	{
		mainClass = cls;
	}

	public static void setEnableGraceRuns(boolean enable)
	{
		canGraceRun = enable;
	}

	public static void setEnableResetGraceRuns(boolean enable)
	{
		resetGraceRuns = enable;
	}

	public static void setMaxGraceRuns(int nRuns)
	{
		MAX_GRACE_RUNS = nRuns;
	}

	public static int getMaxGraceRuns()
	{
		return MAX_GRACE_RUNS;
	}

	// Method to check the network connections
	public boolean isConnected()
	{
		// Only a network in the CONNECTED state counts, whereas BNLicense.isOnline also accepts
		// connecting networks.
		NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();
		// Passes (network count × GBHV()) mod 2 before the scan, and mod 3 on a connected hit.
		STAA((netInfo.length * GBHV()) % 2);
		for (int i = 0; i < netInfo.length; i++)
		{
			if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
			{
				STAA((netInfo.length * GBHV()) % 3);
				return true;
			}
		}
		return false;
	}

	// Determines whether or not a grace run can even exist
	public boolean canGraceRun()
	{
		boolean canRun = false;
		// All three must hold. For example, with a cap of 6, a count of 5 passes and a count of 6
		// does not. A first launch passes only when the module type is NOOK.
		if (canGraceRun && nGraceRuns < MAX_GRACE_RUNS
				&& (!isFirstLaunch || DRMModule.Type.NOOK == DRMModule.type))
		{
			AG(nGraceRuns, MAX_GRACE_RUNS);
			canRun = true;
		}
		return canRun;
	}

	// Saves the launch state to the app's private preferences
	public void saveLicensedLaunchedPrefs()
	{

		// When enabled, every licensed launch zeroes the grace count before it is saved.
		if (resetGraceRuns)
			nGraceRuns = 0;

		isFirstLaunch = false;
		STFA(isFirstLaunch);
		wasLicenseValided = true;

		// Open the preferences file
		SharedPreferences pref = this.getSharedPreferences(prefsFile,
				MODE_PRIVATE);
		SharedPreferences.Editor spEdit = pref.edit();

		spEdit.putBoolean("FL", isFirstLaunch);
		spEdit.putInt("GR", nGraceRuns);
		spEdit.putBoolean("WV", wasLicenseValided);
		spEdit.commit();

	}// *** end saveLaunched() ***//

	// Increment Number of Grace Runs when the app failed to get the License
	// response
	public void incrementGraceRuns()
	{
		// On NOOK builds with a validation already stored, no grace run is consumed; the count is
		// still rewritten.
		if (DRMModule.Type.NOOK != DRMModule.type || !wasLicenseValided)
		{
			nGraceRuns++;
		}

		// Open the preferences file
		SharedPreferences pref = this.getSharedPreferences(prefsFile,
				MODE_PRIVATE);
		SharedPreferences.Editor spEdit = pref.edit();

		spEdit.putInt("GR", nGraceRuns);

		// commit the changes saved to the preferences file
		spEdit.commit();
	}

	// Obtains our unique android id (which is unique based on the device)
	public String getAndroidID()
	{
		// Stays null if the lookup throws.
		String androidID = null;

		try
		{
			androidID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			DPRINT("Error Retrieveing Android ID" + e.toString());
		}

		return androidID;
	}// *** end getAndroidID() ***//

	// Method for allowing the app willful entry...
	public void allowApp()
	{
		// Clearing m_bCanExit stops onUserLeaveHint from exiting while the result is being
		// handled.
		if (!m_bExit)
		{
			m_bCanExit = false;
			saveLicensedLaunchedPrefs();  
			TAA();	
		}
	}// *** end allowApp() ***//

	// Method for not allowing the app entry...
	public void dontAllowApp()
	{
		if (!m_bExit)
		{
			m_bCanExit = false;
			TAA();	
		}
	}

	public boolean hasLicenseBeenValided()
	{
		return wasLicenseValided;
	}

	public void error(String error)
	{
		if (!m_bExit)
		{
			m_bCanExit = false;
			finish();
			drm.handleNoLicense();
		}

	}

	public void noConnection()
	{
		if (!m_bExit)
		{
			m_bCanExit = false;
			// Rechecked here, so a grace run is spent only while the cap and settings still allow
			// it.
			if (canGraceRun())
			{
				DA();
				incrementGraceRuns();
				TAA();
			}
			else
			{
				// BaseDRM.displayResult does nothing, so only a subclass override shows this
				// message.
				drm.displayResult(getResources().getString(R.string.drm_network_error));
			}
		}

	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// NOOK builds never exit on a leave hint.
		if ((DRMModule.type != DRMModule.Type.NOOK) && !m_bExit && !m_bDone && m_bCanExit)
		{
			m_bExit = true;
			drm.forceExit();
			finish();
		}
	}

	// **** THE 'ON' EVENT LISTENERS *****//

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	// ****END OF 'ON' EVENT LISTENERS *****//

	// native methods...
	public static native void AIA();

	public static native boolean GA(int gr, int maxgr);

	public static native boolean VA(int response);

	public static native int GBHV();

	public static native boolean TA(int response, char checkv);

	public static native void STAA(int state);

	public static native String DSGIV(String s);

	public static native boolean MRA(int response, char checkv);

	public static native String DGIK();

	public static native String DGIV();

	public static native boolean NA(int response);

	public static native void AG(int gr, int maxgr);

	public native void STFA(boolean firstLaunch);

	public native void DA();

	public native void TAA();

	public static void DPRINT(String str)
	{
		Log.d("DEBUG", str);
	}

	public void NT_DTA(int status)
	{
		// Call at most once per activity instance, because a TimerTask can be scheduled only once.
		m_bDone = true;
		dTask.status = status;
		// dTask runs 300 ms later on the timer thread.
		timer.schedule(dTask, DELAY);
	}
	private static final int DELAY = 300;
	DTATask dTask = new DTATask();

	public class DTATask extends TimerTask
	{
		int status;

		public void run()
		{
			// The condition is true only for status 0; for example 1 or -1 takes the else branch.
			if (status <= 0 && status >= 0)
			{
				// The timer thread cannot start activities or touch the UI directly, so the work
				// is posted to the UI thread.
				runOnUiThread(new Runnable()
				{
					public void run()
					{

						Intent intent = new Intent(DRMLicensing.this, mainClass);
						// The key and value come from native DGIK and DGIV calls.
						intent.putExtra(DGIK(), DGIV());

						startActivity(intent);
						finish();

					}
				});
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Intent intent = new Intent(DRMLicensing.this, mainClass);
						intent.putExtra(DGIK(), DGIV());

						// In BNLicense this finishes the host activity.
						drm.handleNoLicense();
					}
				});
			}

		}
	}

}// *** end class ***//
