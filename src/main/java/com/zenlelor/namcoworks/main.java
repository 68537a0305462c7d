/*
 * Hosts the game as its Android activity. It loads the native audio and game libraries, extracting
 * them from a bundled zip if the normal load fails, then checks free storage. With enough space it
 * builds a full-screen layout around a GL surface view and starts the SDK, analytics, ads, token
 * and purchase helpers. Lifecycle callbacks fan out to those helpers, and flags shared between
 * onPause, onResume and onWindowFocusChanged decide which callback runs executePauseApp or
 * executeResumeApp. Accelerometer readings are rotated to the device's natural orientation and
 * sent to the native renderer, and static accessors expose the context, package name and resource
 * lookup.
 */
package com.zenlelor.namcoworks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.zenlelor.controllers.NwControllerManager;
import com.zenlelor.facebook.FacebookManager;
import com.zenlelor.network.NetworkObserver;
import com.zenlelor.tokens.ReceiptVerifyWrapper;
import com.zenlelor.tokens.TokensBalanceWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.fmod.FMODAudioDevice;

/**
 * The activity registers itself as its own accelerometer listener: onStart adds that registration
 * and onStop removes it.
 */
public class main extends Activity implements SensorEventListener {

	public static String PACKAGE_NAME;
	private static Context appContext; // Used for static access to resources
	Sensor accelerometer;
	SensorManager sensorManager;
	
	/**
	 * Set by getDefaultOrientation in onCreate; true when the display is wider than tall at
	 * rotation 0, which makes onSensorChanged swap the axes.
	 */
	public static boolean m_bNaturalOrientationLandscape;
	public static final float THRESHOLD = 0.9f;
	/**
	 * Set when either library fails to load by name; onCreate then loads both from absolute paths
	 * in the private libs directory.
	 */
	static boolean m_bLoadLibraryError=false;

	static{
		// If fmodex throws, fmk is not attempted here; both are loaded again by path in onCreate.
		try {
			System.loadLibrary("fmodex");
			System.loadLibrary("fmk");
			
		} catch (UnsatisfiedLinkError e) {
			// libraries are unzipped to internal storage in onCreate
			m_bLoadLibraryError = true;
		}
	}
	
	/**
	 * Created during class initialization, so work posted through it by startNLTHandler and
	 * InitIAPManager runs on the looper of the thread that first initialized the class.
	 */
	public static Handler mainHandler = new Handler();
	/**
	 * Stays -1 until the first resume stores a System.currentTimeMillis() value.
	 */
	public static long lastTimeResumed = -1;

	// This string is the internal storage for this app's data
	public static String sInternalDirectory = null;
	public static boolean debugging = true;

	/**
	 * Started on focus gain and stopped in onStop or executePauseApp; m_bFMODAudioDeviceStoped
	 * mirrors its state, so start only runs after a stop and stop only after a start.
	 */
	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
	/**
	 * True only when onPause ran without executing the pause, because executePauseApp clears it; a
	 * later focus loss then runs the pause.
	 */
	private boolean m_bOnPauseCalled = false;
	
	/**
	 * Set by onResume; a focus gain seen while it is true resumes at once, otherwise the gain is
	 * remembered in m_bOnWindowFocusChangedTrueCalled.
	 */
	private boolean m_bOnResumeCalled = false;
	/**
	 * Cleared by every executeResumeApp; while set, onResume can resume on its own after an
	 * executed pause.
	 */
	public static boolean m_bTrackNetworkChange = false;
	
	/**
	 * Records a focus gain that arrived before onResume, so onResume resumes immediately and
	 * onPause skips pausing because no resume ran.
	 */
	private boolean m_bOnWindowFocusChangedTrueCalled = false;
	public static boolean m_bIgnoreFirstKeyUp = false;

	/**
	 * True from executePauseApp until the next executeResumeApp.
	 */
	private boolean m_bPauseAppExecuted = false;
	private boolean m_bFMODAudioDeviceStoped = true;
	
	/**
	 * Set in onCreate; static code such as InitIAPManager and the low-storage dialog reach the
	 * activity through it.
	 */
	public static main instance = null;

	/**
	 * Root content view; stays null when onCreate stops at the low-storage dialog.
	 */
	RelativeLayout rl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		// Runs first, so both libraries are loaded before any other setup. Extraction happens only
		// if either .so is missing; if the files are still absent afterward, System.load throws
		// UnsatisfiedLinkError and onCreate goes no further.
		if(m_bLoadLibraryError){
			String filePathFmod = (getApplicationContext().getDir("libs", Context.MODE_PRIVATE)).getPath() + "/libfmodex.so";
			String filePathFmk = (getApplicationContext().getDir("libs", Context.MODE_PRIVATE)).getPath() + "/libfmk.so";
			File fileFmod = new File(filePathFmod);
			File fileFmk = new File(filePathFmk);
			if(!fileFmod.exists() || !fileFmk.exists())
				unpackZip("file:///android_asset/", "libs_zip.zip");	//unzip to internal storage
			
			System.load(filePathFmod);
			System.load(filePathFmk);
		}
		
		Log.i("main", "onCreate()");

		// Must be set before the dialog below, whose builder and click handler use instance.
		main.instance = this;
		
		super.onCreate(savedInstanceState);
		
		if(BuildConfig.m_bAddIAP)
			IAPManagerFMK.onCreate(this);		
		
		if(BuildConfig.m_bAddFiksu)
			FiksuTrackingManager.initialize(this.getApplication());

		// Both statics must be set before main.getIdentifier below, which reads them.
		main.PACKAGE_NAME = this.getApplicationContext().getPackageName();
		main.appContext = this.getApplicationContext();
		
		// Check for enough space before continuing.
		StatFs statfs = new StatFs(getFilesDir().getPath());
		// Both factors are cast to long before multiplying so large volumes don't overflow int:
		// 3,000,000 blocks of 4096 bytes give 12,288,000,000 bytes.
		final long spaceAvailable = (long)statfs.getAvailableBlocks() * (long)statfs.getBlockSize();

		// Below 10 MiB (10,485,760 bytes), e.g. 2,000 blocks of 4096 = 8,192,000 bytes, only the
		// dialog is shown; no views, sensors or helpers are created, so later callbacks see null
		// mGLView, rl and sensorManager.
		if (spaceAvailable < 10 * 1024 * 1024) {
			final int id_title		= main.getIdentifier("free_memory_popup_title",  "string");
			final int id_body		= main.getIdentifier("free_memory_popup_body",   "string");
			final int id_button		= main.getIdentifier("free_memory_popup_button", "string");

			// The dialog's single button dismisses it and finishes the activity.
			runOnUiThread(new Runnable() {
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					builder.setTitle(id_title);
					builder.setMessage(id_body);
					builder.setPositiveButton(id_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									instance.finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} else {

			// Window features have to be requested before setContentView further down.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Initialize the NUSDK first of all
			NUSDKManager.initNUSDKManager(this);
			FlurryManager.SetContext(this);
			
			if(BuildConfig.m_bAddTwitter)
				TwitterManager.SetContext(this);
			
			FacebookManager.SetContext(this);			
							
			NUSDKManager.onCreate();
			TokensBalanceWrapper.onCreate(this);
			ReceiptVerifyWrapper.onCreate(this);
				
			// Internal app storage location [private for this app only]
			sInternalDirectory = getFilesDir().getPath();
			// rl is the content view and is also passed to AdManagerBridge here, to IAPManagerFMK
			// in onStart and to NUSDKManager on resume.
			rl = new RelativeLayout(this);
			rl.setId(R.id.panel);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Do a trick to clear the background of the window.
			getWindow().setBackgroundDrawable(null);
			
			mGLView = new mainGLSurfaceView(this);
			mGLView.setId(R.id.glview);

			mApplicationEditText = new EditText(this);
			mApplicationEditText.setWidth(0);
			mApplicationEditText.setHeight(0);
			mApplicationEditText.setVisibility(View.INVISIBLE);
			mApplicationTextView = new LinearLayout(this);
			mApplicationTextView.addView(mApplicationEditText);

			m_editText0 = new EditText(this);
			m_editText0.setVisibility(View.GONE);

			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.addView(mGLView);
			rl.addView(linearLayout);

			// added last so it stays on top of the GL view
			rl.addView(m_editText0);
			
			setContentView(rl);
			AdManagerBridge.onCreate(this, rl);
			
			mApplicationInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			
			// Fills m_bNaturalOrientationLandscape before onStart registers the listener whose
			// events read it.
			getDefaultOrientation();
			
			if(BuildConfig.m_bEnableController)
				NwControllerManager.onCreate();
		}
	}
	
	/**
	 * Copies every entry of the named asset zip into the private libs directory under the entry's
	 * own name; returns false after any IOException, true once all entries are written.
	 */
	private boolean unpackZip(String path, String zipname)
	{ 
	     InputStream is; 
	     ZipInputStream zis = null; 
	     boolean ret = false;
	     try 
	     { 
	         is = getApplicationContext().getAssets().open(zipname); 
	         zis = new ZipInputStream(new BufferedInputStream(is)); 
	         ZipEntry ze; 

	         while((ze = zis.getNextEntry()) != null) 
	         { 
	             ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	             byte[] buffer = new byte[1024]; 
	             int count; 	
	             String filename = ze.getName(); 

	             FileOutputStream fout = new FileOutputStream(getApplicationContext().getDir("libs", Context.MODE_PRIVATE).getPath() + "/" + filename); 

	             // reading and writing 
	             while((count = zis.read(buffer)) != -1) 
	             { 
	                 // baos is reset after each write, so it holds at most one 1024-byte read at a
	                 // time.
	                 baos.write(buffer, 0, count); 
	                 byte[] bytes = baos.toByteArray(); 
	                 fout.write(bytes); 		
	                 baos.reset(); 
	             } 

	             fout.close(); 
	             zis.closeEntry(); 
	         } 
	         zis.close(); 
	         ret = true;
	     } 
	     catch(IOException e) 
	     { 
	         e.printStackTrace(); 
	         ret = false;

	     } 
	    return ret; 
	} 
	/**
	 * Defers JInitLiveTuning to mainHandler's thread instead of running it on the caller's thread.
	 */
	public void startNLTHandler()
	{
		mainHandler.post(new Runnable(){ 
			public void run() { 
				NUSDKManager.JInitLiveTuning();
			} 
		}); 
	}

	@Override 
	protected void onStart() { 
		Log.i("main", "onStart()"); 
		super.onStart();

		AdManagerBridge.onStart();
		
		if(BuildConfig.m_bAddIAP)
			IAPManagerFMK.onStart(rl);
		
		// The null check covers the low-storage path, where onCreate never fetched the sensor
		// manager.
		if (sensorManager != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	} 

	@Override 
	protected void onStop() {
		Log.i("main", "onStop()"); 
		// Stops audio once the activity is hidden, including when executePauseApp skipped the stop
		// because the native side was not running.
		if(!m_bFMODAudioDeviceStoped)
		{
			Log.d("mFMODAudioDevice: ", "mFMODAudioDevice.stop");
			mFMODAudioDevice.stop();
			m_bFMODAudioDeviceStoped = true;
		}
		
		super.onStop();
		
		if (sensorManager != null)
            sensorManager.unregisterListener(this);
	} 

	/**
	 * Clears m_bOnPauseCalled so a following focus loss does not pause again, and sets
	 * m_bPauseAppExecuted for onResume's network-change case. Only NUSDKManager pauses while the
	 * renderer's native side is not running; audio, ads, network, GL view and the other helpers
	 * pause only while it runs.
	 */
	public void executePauseApp()
	{
		m_bOnPauseCalled = false;
		m_bPauseAppExecuted = true;
		Log.d("PacmanTE Interrupt: ", "executePauseApp(): " + System.currentTimeMillis());
		NUSDKManager.onPause();
		
		if(mGLView != null && mGLView.mRenderer.m_bNativeRunning)
		{
			if(!m_bFMODAudioDeviceStoped)
			{
				Log.d("mFMODAudioDevice: ", "mFMODAudioDevice.stop");
				mFMODAudioDevice.stop();
				m_bFMODAudioDeviceStoped = true;
			}
			mGLView.mRenderer.nativeSetPMTMsaSyncingFlag();

			AdManagerBridge.onPause();
			MSALibManager.Pause();
			NetworkObserver.onPause();
			mGLView.onPause();
			
			FlurryManager.onPause();
			
			IAPManagerFMK.onPause();
			
			if(BuildConfig.m_bEnableController)
				NwControllerManager.onPause();
		}
	}
	
	/**
	 * Resets every coordination flag so the next cycle starts fresh, then resumes the helpers and
	 * GL view, records the resume time and gives the renderer the current display.
	 */
	public void executeResumeApp()
	{
		m_bTrackNetworkChange = false;
		m_bOnResumeCalled = false;
		m_bPauseAppExecuted = false;
		m_bOnWindowFocusChangedTrueCalled = false;
		
		Log.d("PacmanTE Interrupt: ", "executeResumeApp(): " + System.currentTimeMillis());
		NUSDKManager.onResume(rl);
		if(mGLView == null)
		{
			Log.e("PacmanTE Interrupt: ", "NULL glview");
		}
		else
		{
			AdManagerBridge.onResume();
			// MSALibManager.Resume gets false, suppressing its welcome popup, when
			// AdManagerBridge.didResumeFromPlayHaven() returns true.
			boolean showWelcomePopup = true; 
			
			if (AdManagerBridge.didResumeFromPlayHaven())
				showWelcomePopup = false;

			MSALibManager.Resume(showWelcomePopup);
			NetworkObserver.onResume(this);
			mGLView.onResume();
			lastTimeResumed = System.currentTimeMillis();
			mGLView.mRenderer.display = getWindowManager().getDefaultDisplay();
			
			FlurryManager.onResume();
			
			IAPManagerFMK.onResume();
			
			if(BuildConfig.m_bEnableController)
				NwControllerManager.onResume();
		}
	}
	
	@Override 
	protected void onPause() {
		super.onPause(); 
		
		Log.d("PacmanTE Interrupt: ", "onPause(): m_bOnWindowFocusChangedTrueCalled -> " + m_bOnWindowFocusChangedTrueCalled);
		 
		m_bOnPauseCalled = true;
		m_bOnResumeCalled = false;
		// If focus was gained but no resume ran, nothing needs pausing; m_bOnPauseCalled stays
		// true so the coming focus loss performs the pause.
		if(!m_bOnWindowFocusChangedTrueCalled)
		{
			executePauseApp();
			m_bIgnoreFirstKeyUp = true;
		}
	}
	
	@Override 
	protected void onResume() { 
		super.onResume();
		
		Log.d("PacmanTE Interrupt: ", "onResume(): m_bOnWindowFocusChangedTrueCalled -> " + m_bOnWindowFocusChangedTrueCalled);
		Log.d("PacmanTE Interrupt: ", "onResume(): m_bTrackNetworkChange -> " + m_bTrackNetworkChange);
		Log.d("PacmanTE Interrupt: ", "onResume(): m_bPauseAppExecuted -> " + m_bPauseAppExecuted);
		
		m_bOnPauseCalled = false;
		m_bOnResumeCalled = true;
		// Resumes here when focus was already gained, or when a network change is tracked after an
		// executed pause on a market type the check allows. In the usual order, onResume then
		// focus gain, nothing happens here and the focus gain resumes because m_bOnResumeCalled is
		// now true.
		if((m_bTrackNetworkChange&&m_bPauseAppExecuted&&(BuildConfig.m_MarketType!=BuildConfig.MarketType.MARKET_TYPE_GAMESTICK))||m_bOnWindowFocusChangedTrueCalled)
		{
			executeResumeApp();
			m_bIgnoreFirstKeyUp = true;
		}
	} 
	
	public void onWindowFocusChanged(boolean hasFocus)
    {
		super.onWindowFocusChanged(hasFocus);
		
		Log.d("PacmanTE Interrupt: ", "PacmanTE Focus changed: visibility - " + hasFocus + " on " + System.currentTimeMillis());
    	// Audio restarts on every focus gain after a stop, independent of whether the game itself
    	// resumes now.
    	if (hasFocus) 
    	{
    		if(m_bFMODAudioDeviceStoped)
    		{
    			Log.d("mFMODAudioDevice: ", "mFMODAudioDevice.start");
    			mFMODAudioDevice.start();
    			m_bFMODAudioDeviceStoped = false;
    		}
    		
    		// Except on the market type this check excludes, a gain before onResume is only
    		// recorded; there, focus gain alone always resumes.
    		if(!m_bOnResumeCalled&&(BuildConfig.m_MarketType!=BuildConfig.MarketType.MARKET_TYPE_AMAZON))
    		{
    			m_bOnWindowFocusChangedTrueCalled = true;
    			Log.d("PacmanTE Interrupt: ", "m_bOnResumeCalled: false");
    		}
    		else
    		{
    			Log.d("PacmanTE Interrupt: ", "onWindowFocusChanged(): executeResumeApp()");
    			executeResumeApp();
    		}
    	}
    	else
    	{
    		// Focus loss pauses only if onPause already ran without pausing, or on the excluded
    		// market type; a focus loss on its own leaves the game running until onPause.
    		m_bOnWindowFocusChangedTrueCalled = false;
    		if(!m_bOnPauseCalled&&(BuildConfig.m_MarketType!=BuildConfig.MarketType.MARKET_TYPE_AMAZON))
    		{
    			Log.d("PacmanTE Interrupt: ", "m_bOnPauseCalled: false");
    		}
    		else
    		{
    			Log.d("PacmanTE Interrupt: ", "onWindowFocusChanged(): executePauseApp()");
    			executePauseApp();
    		}
    	}
    }

	// singleTask: an intent that reaches the running game (a push click) becomes its intent,
	// which the kit reads on resume.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override 
	protected void onRestart() { 
		super.onRestart(); 
		Log.i("main", "onRestart()"); 
	}
	
	@Override
	protected void onDestroy() {
		Log.i("main", "onDestroy()"); 
		super.onDestroy();
		
		AdManagerBridge.onDestroy();
		
		NUSDKManager.onDestroy();
		TokensBalanceWrapper.onDestroy();
		ReceiptVerifyWrapper.onDestroy();
		
		FlurryManager.onDestroy();
		
		if(BuildConfig.m_bAddIAP)
			IAPManagerFMK.onDestroy();
		
		NetworkObserver.onDestroy();
		
		// The GL view's onDestroy(false) runs only while the native side is running; the
		// controller manager is destroyed whenever the view exists.
		if(mGLView != null){
			if (mGLView.mRenderer.m_bNativeRunning) {
				mGLView.onDestroy(false);
			}
			
			if(BuildConfig.m_bEnableController)
				NwControllerManager.onDestroy();
		}

	}

    public mainGLSurfaceView mGLView;
	
	public InputMethodManager mApplicationInputManager;
	
	public FrameLayout mApplicationLayout;
	public LinearLayout mApplicationTextView;
	public EditText mApplicationEditText;

	public EditText m_editText;
	public EditText m_editText0;

    /**
     * Calls Activity's onWindowFocusChanged directly, bypassing this class's override, so flags
     * and audio are untouched. On gain it resumes NUSDK and the GL view, refreshes the renderer's
     * display and sleeps 50 ms on the calling thread; on loss it only pauses NUSDK.
     */
    public void ReinitDisplay(boolean hasFocus) {
    	Log.i("main", "onWindowFocusChanged START : " + hasFocus); 
    	super.onWindowFocusChanged(hasFocus);
       if (hasFocus) {
          	Log.i("main", "onWindowFocusChanged - onResume()");
          	NUSDKManager.onResume(rl);
	    	if(mGLView != null) {
	    		mGLView.onResume();
	    		lastTimeResumed = System.currentTimeMillis();
                mGLView.mRenderer.display = getWindowManager().getDefaultDisplay();
                Log.i("Display","Initialized");
	    		try {
	    			Thread.sleep(50);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}	
	    	}	    	
        } else {
            Log.i("main", "onWindowFocusChanged - onPause()");
            NUSDKManager.onPause();
            
        	if(mGLView != null) {
	        	if (!mGLView.mRenderer.m_bNativeRunning) {
	        	}
        	}
        }
    }
	
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Do nothing as we are using TYPE_ACCELEROMETER
    }

    /**
     * On landscape-natural devices the axes are turned a quarter turn: readings x=9.8, y=0 become
     * rotatedX=0, rotatedY=-9.8; z is passed unchanged.
     */
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor == accelerometer && mGLView != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float rotatedX,rotatedY;
            if(m_bNaturalOrientationLandscape)
            {
                rotatedX = y;
                rotatedY = -x;
            }
            else
            {
                rotatedX = x;
                rotatedY = y;
            }

            mGLView.mRenderer.nativeAccelerometerEvent(rotatedX,rotatedY,z);
        }
    }
    
	/**
	 * Null until onCreate or setGlobalContext sets it.
	 */
	public static Context getGlobalContext() {
		return main.appContext;
	}

	public static void setGlobalContext(Context c) {
		main.appContext = c;
	}
	
	public static String getAppPackageName(){
	    return PACKAGE_NAME;
	}
	
	public static void setAppPackageName(String pack){
		main.PACKAGE_NAME = pack;
	}
	
	/**
	 * Looks the name up in this app's package; per Resources.getIdentifier it returns 0 when no
	 * resource of that name and type exists.
	 */
	public static int getIdentifier(String name, String defType) {
		return getGlobalContext().getResources().getIdentifier(name,  defType, main.getAppPackageName());
	}
	
	@SuppressLint("NewApi")
	private void getDefaultOrientation(){
		
		// The orientation is pinned to the user setting only while rotation and size are read,
		// then released at the end.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		int rotation;
		
		int width;
	    int height;
		
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO)
		{
			rotation = getWindowManager().getDefaultDisplay().getOrientation();
		}
		else
			rotation = display.getRotation();

		// width and height as seen in the device's natural orientation

		switch (rotation) {

		case Surface.ROTATION_0: {

			width = display.getWidth();

			height = display.getHeight();

		} break;

		// At rotation 90 the sizes are swapped back: a phone on its side reporting 1280x720 gives
		// width 720 and height 1280, so its natural orientation is portrait.
		case Surface.ROTATION_90: {

			width = display.getHeight();

			height = display.getWidth();

		} break;

		case Surface.ROTATION_180: {

			width = display.getWidth();

			height = display.getHeight();

			break;}

		case Surface.ROTATION_270: {

			width = display.getHeight();

			height = display.getWidth();

			break;}
		// An unrecognised rotation leaves 0x0, which counts as not landscape.
		default:
			width = 0;
			height = 0;

		}

		// the natural orientation is landscape when it is wider than tall

		if(width>height)
			m_bNaturalOrientationLandscape = true;
		else
			m_bNaturalOrientationLandscape = false;
		
		// UNSPECIFIED lets the system choose the orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FacebookManager.onSaveInstanceState(outState);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		FacebookManager.onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Does nothing when IAP is disabled or before onCreate has set instance; otherwise Initialize
	 * runs on mainHandler's thread.
	 */
	public static void InitIAPManager()
	{
		if(BuildConfig.m_bAddIAP&&instance!=null) 
		{ 
			main.mainHandler.post(new Runnable(){ 
				public void run() { 
					IAPManagerFMK.Initialize(); 
				} 
			}); 
		} 
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as handled without calling super, so the default Back action (finishing
		// the activity) never runs; other keys return false.
		return keyCode==KeyEvent.KEYCODE_BACK;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode==KeyEvent.KEYCODE_BACK;
	}

	/**
	 * Forwards controller state changes unchanged to native code through controllerStateChanged.
	 */
	public void onStateEvent(int type, int state, boolean showToDebug)
	{
		controllerStateChanged(type, state, showToDebug);
	}
	
    public native void controllerStateChanged(int type, int state, boolean showToDebug);
}
