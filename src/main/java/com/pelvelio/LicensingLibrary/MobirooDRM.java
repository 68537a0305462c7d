/*
 * Checks the license over HTTP on a background HandlerThread. It sends a GET built from device
 * identifiers and the package name, with 20-second timeouts, and passes the status code and first
 * body byte to DRMLicensing.MRA; the boolean it returns decides between sendAllow and
 * sendDontAllow. The outcome ("HV") and a run count ("RC") are saved in preferences. Failures go
 * to handleNoLicense, which either schedules a grace-run callback or shows a message and finishes
 * after five seconds. UI changes are posted to a handler on the main thread.
 */
package com.pelvelio.LicensingLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.drm.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MobirooDRM extends BaseDRM {
	
	private static boolean doReset = false;
	/**
	 * Non-daemon timer thread that runs the task objects below. Each TimerTask instance can be
	 * scheduled at most once; scheduling it again throws IllegalStateException.
	 */
	Timer timer = new Timer("DRMTask", false);
	FinishTask fTask = new FinishTask();
	SendTask sTask = new SendTask();
	GRTask gTask = new GRTask();
	
	class GRTask extends TimerTask {
		@Override
		public void run() {
			licAct.noConnection();
		}
	}
	
	class SendTask extends TimerTask {
		@Override
		public void run() {			
			DRMLicensing.AIA();
			DRMLicensing.GA(0, 0);
			// doReset is static and cleared on first use. While it is set, sendAllow runs with
			// grace-run reset disabled, and the reset is re-enabled afterwards.
			if (doReset) {
				doReset = false;
				DRMLicensing.setEnableResetGraceRuns(false);
			}
			sendAllow(0);
			DRMLicensing.setEnableResetGraceRuns(true);
		}
	}
	
	class FinishTask extends TimerTask {
		@Override
		public void run() {			
			licAct.finish();
		}
	}
	
	private ProgressBar progress;
	private TextView textview;
	
	final Handler mHandler = new Handler();
	
	/**
	 * Placeholders in order: IMEI, the combined device ID from getMRURL, and the package name.
	 */
	private static String MR_REQUEST = "http://mobile.appstore.example/VerifyApp.aspx?imei=%s&DevicePin=%s&packagename=%s";
	private SharedPreferences.Editor edit;
	private SharedPreferences pref;
	
	private Handler mHTTPHandler = null;
	private HandlerThread mHTTPThread = null;
	
	private DefaultHttpClient mClient;
	
	private int mCurrentRunCount;
	private boolean hasVerified;
	
	@Override
	public void onCreate(DRMLicensing act) {
		super.onCreate(act);
		
		DRMLicensing.DRM_STR = "DRM_MOBIROO";
		act.setContentView(R.layout.drmmenu);
		
		mCurrentRunCount = 0;
		hasVerified = false;
		
		pref = act.getSharedPreferences("MRNBGAPref", Context.MODE_PRIVATE);
		edit = pref.edit();
		
		// Stored values override the defaults set just above, so state persists across launches.
		hasVerified = pref.getBoolean("HV", hasVerified);
		mCurrentRunCount = pref.getInt("RC", mCurrentRunCount);
		
		progress = (ProgressBar)act.findViewById(R.id.progress_bar);
		textview = (TextView)act.findViewById(R.id.drm_menu_text);
		textview.setVisibility(View.INVISIBLE);
		
		((ViewGroup)progress.getParent()).setBackgroundDrawable(null);
		
		progress.setVisibility(View.VISIBLE);
		textview.setText("Please wait while your license is verified.  Please make sure you are connected to the T-Mobile network.");
		
		HttpParams conMgrParams = new BasicHttpParams();
        // Connect and read timeouts are both 20 s; when one expires, an IOException sends control
        // to handleNoLicense.
        HttpConnectionParams.setConnectionTimeout(conMgrParams, 20000);
        HttpConnectionParams.setSoTimeout(conMgrParams, 20000);
        mClient = new DefaultHttpClient(conMgrParams);
		
		// The request runs on its own looper thread so the network call stays off the main thread.
		mHTTPThread = new HandlerThread("http_thread");
		mHTTPThread.start();
		mHTTPHandler = new Handler(mHTTPThread.getLooper());
		
		
		mHTTPHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isReachable()) {
					mCurrentRunCount = 0;
					edit.putInt("RC", mCurrentRunCount);
					edit.commit();
					
					String url = getMRURL();
					HttpGet mrGet = new HttpGet(url);
					try {
						HttpResponse res = mClient.execute(mrGet);
						DRMLicensing.AIA();
						
						byte[] buffer = new byte[32];
				        // Only the first 32 bytes are read, and only buffer[0] is used.
				        res.getEntity().getContent().read(buffer, 0, 32);
						
						// Despite its name, len holds the HTTP status code.
						int len = res.getStatusLine().getStatusCode();						
						
						// HV is saved whichever way the check goes, so a later launch sees the
						// latest result.
						boolean result = DRMLicensing.MRA(len, (char)buffer[0]);
						if (result) {
							hasVerified = true;
							edit.putBoolean("HV", hasVerified);
							edit.commit();
							sendAllow(0);
						}
						else {
							hasVerified = false;
							edit.putBoolean("HV", hasVerified);
							edit.commit();
							sendDontAllow();
						}
					} catch (ClientProtocolException e) {
						handleNoLicense();
						e.printStackTrace();
					} catch (IOException e) {
						handleNoLicense();
						e.printStackTrace();
					}
				}
				else {
					handleNoLicense();
				}
			}});
		
		
	}
	
	@SuppressWarnings("deprecation")
	public String getMRURL() {
		TelephonyManager TelephonyMgr = (TelephonyManager)licAct.getSystemService(licAct.TELEPHONY_SERVICE); 
        String szImei = TelephonyMgr.getDeviceId();
        
        String m_szDevIDShort = "4567" +
                Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 +
                Build.HOST.length()%10 + Build.ID.length()%10 +
                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 + Build.TYPE.length()%10 + 
                Build.USER.length()%10; //15 digits
        
        String szAndroidID = Settings.Secure.getString(licAct.getContentResolver(), 
        		                                  Settings.Secure.ANDROID_ID); 
        
        String szWLANMAC = "";
        try {
        	WifiManager wm = (WifiManager)licAct.getSystemService(Context.WIFI_SERVICE);
        	szWLANMAC = wm.getConnectionInfo().getMacAddress();
        }
        catch (Exception e){}
        
        String szLongID = szImei + m_szDevIDShort + szAndroidID + szWLANMAC;
        
        String app_name = licAct.getPackageName();
        
        return String.format(MR_REQUEST, szImei, szLongID, app_name);
	}
    
	@Override
	public void handleNoLicense() {
		if (!isReachable()) {
			if (licAct == null || !licAct.canGraceRun()) {
				displayResult("You must be connected to a network to verify your license.");
			}
			else {
				mCurrentRunCount = 0;
				edit.putInt("RC", mCurrentRunCount);
				edit.commit();
				timer.schedule(gTask, 1000);
				return;
			}
		}
		else {
			displayResult("Your license is not valid.");
		}
		timer.schedule(fTask, 5000);
	}
	
	@Override
	public void displayResult(final String result) {
		// Called from the HTTP thread, so the view changes are posted to the main-thread handler.
		super.displayResult(result);
		mHandler.post(new Runnable() {
			public void run() {
				textview.setVisibility(View.VISIBLE);
				textview.setText(result);
				progress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * With no activity this always returns false; otherwise it returns licAct.isConnected().
	 */
	public boolean isReachable() {
		boolean ret = false;
		if (licAct == null) {
			int val = DRMLicensing.GBHV();
			DRMLicensing.STAA(val % 2);
		}
		else {
			ret = licAct.isConnected();
		}
		return ret;
	}
	
}
