/*
 * Connects an Android GL surface to a native engine. On the GL thread, onDrawFrame does the native
 * setup on the first frame it draws (language, country, APK path, surface size) and calls
 * nativeRender on each later frame; after the surface is recreated it calls nativeRefreshRenderer
 * once instead. onPause, onResume and appDestroy forward to native code only once m_bNativeRunning
 * is set. The J-prefixed and static methods handle the keyboard, input boxes, links, dialogs,
 * mail, calls and device queries; they reach the activity through the static m_MainObject, so the
 * constructor must run before any of them.
 */
package com.zenlelor.namcoworks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSession;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.controllers.NwControllerManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//
// mainRenderer class
//
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////

public class mainRenderer implements GLSurfaceView.Renderer, InputMethodSession
{
	/**
	 * View that owns this renderer. Each running frame calls requestRender on it, and in polling
	 * controller mode this class reads the view's dpad flags and updates its analog wait counters.
	 */
	mainGLSurfaceView	mGlSurfaceView = null;
	/**
	 * Static so the static callbacks below can reach the activity; each new renderer replaces it.
	 */
	static	   main          m_MainObject = null;

	TextWatcher textListener;
	boolean keyboardShown	= false; // keeps track of keyboard status
	
	/**
	 * Read only on the first frame, when onSurfaceChanged has not yet supplied a size, so it must
	 * be set before that frame.
	 */
	Display				display;
	/**
	 * InputMethodSession hook with no effect here.
	 */
	public void viewClicked(boolean shown) {}

	// for stat controller
	public boolean isControllerConnected(int controllerType)
	{
		// Delegates to the static NwControllerManager, so the answer does not depend on any state
		// of this renderer.
		return NwControllerManager.isControllerConnected(controllerType);
	}
	
	// for stat controller
	public boolean isAnyControllerConnected()
	{
		return NwControllerManager.isAnyControllerConnected();
	}
	
	public void forceSendControllerStateChanged()
	{
		NwControllerManager.forceSendControllerStateChanged();
	}

	//Set on onSurfaceCreated when the surface is recreated (not on the first creation)
	private boolean bSurfaceWasCreated = false;
	//True until the first onSurfaceCreated call
	public  boolean firstTimeCreateSurface = true;

	/**
	 * Once true, onDrawFrame only logs and skips both the clear and all native calls; appDestroy
	 * sets it last.
	 */
	boolean appClosed = false;

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Native methods
	//
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	public native void nativeInit(String sApkPath, int w, int h);
	/**
	 * Called only from appDestroy, and only when the native side is still running.
	 */
	public native void nativeDestroy();
	public native void nativeResize(int w, int h);
	public native void nativeTouchEvent(int action, int pointerID, float x, float y);
	public native void nativeTrackballEvent(boolean isPress, float x, float y);
	public native void nativeKeyReleased(int keyID);
	public native void nativeKeyPressed(int iKeyId);
	public native void nativeKeyboardText(int keyId, int keyPackedEvent, boolean bShift);
	public native void nativeHideInputEntry();
	public native void nativeAccelerometerEvent(float fX, float fY, float fZ);
	public native void nativePause();
	public native void nativeResume();
	public native void nativeInitRenderer(int w, int h);
	public native void nativeRender();
	public native void nativeRefreshRenderer();
	public native String nativeGetText(String IDTextString);
	public native void nativeOnSoundCompletion(String name);
	public native void nativeKeyEventsSend(int count, int[] event, int[] keyID);
	public native boolean nativeValidateInputEntry(String entry);
	public native void nativeSendLanguageCode(String languageCode);
	public native void nativeSendCountryCode(String countryCode);
	public native void nativeSetGameShouldShutDown();
	public native void nativeSetPMTMsaSyncingFlag();
	public native void nativeRateAppNow();
	public native void nativeRateAppLater();
	public native void nativeRateAppNever();

	/**
	 * Receives the JSON built by sendJsonPropertiesToNativeCode, which the constructor sends
	 * before nativeInit.
	 */
	public native void nativeSendJsonProperties(String jsonProperties);
	
	//Analog velocity.
	public native void nativeSetVelocity(float x, float y);
	
	public static String m_sDownloadPath = null;

	/**
	 * Milliseconds between the two most recent onDrawFrame calls, truncated to int; frames at 1000
	 * and 1016 give 16. Only the polling controller code uses it, and it adds the value to the
	 * dpad wait counters.
	 */
	int frametime	= 0;

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// constructor / override
	//
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////


	public mainRenderer(main activity, mainGLSurfaceView view)
	{
		// Set first: the next statement and every static callback go through m_MainObject.
		m_MainObject = activity;
		mGlSurfaceView = view;

		// Setup keyboard handler
		m_MainObject.mApplicationInputManager = (InputMethodManager) m_MainObject.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//get phone information
		sendJsonPropertiesToNativeCode(activity);

		// sendJsonPropertiesToNativeCode above already calls a native method, so the native
		// library must be loaded before this constructor runs, before nativeInit.
		sleep = 0;
		tsleep = 0;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// GLSurfaceView comes here with his own thread
	//
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////


	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The first creation only clears firstTimeCreateSurface. Each later one sets
		// bSurfaceWasCreated, and the next running frame then calls nativeRefreshRenderer instead
		// of nativeRender.
		Log.i("mainRenderer", "onSurfaceCreated(GL)");
		if(firstTimeCreateSurface )
		{
			firstTimeCreateSurface = false;
		}
		else
		{
			bSurfaceWasCreated = true;
		}
		
		// Resetting to the -1 sentinel means the size must come again from onSurfaceChanged, or
		// from the display fallback on the first frame.
		w = -1;
		h = -1;
	}

	/**
	 * -1 means no size has been reported since the last onSurfaceCreated.
	 */
	int w = -1;
	int h = -1;

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// Before native setup, the size is only stored for nativeInit; afterwards the native
		// renderer is also resized. The parameters shadow the fields, which is why this.w and
		// this.h are used below.
		if(m_bNativeRunning)
			nativeInitRenderer(w, h);
				
		this.w = w; 
		this.h = h; 
		Log.i("mainRenderer", "onSurfaceChanged(GL): " + w + " , " + h);
	}

	long sleep	= 0;
	long tsleep	= 0;

	String	apkFilePath	= null;
	ApplicationInfo appInfo	= null;

	/**
	 * Stays false until the first drawn frame has called nativeInit. It gates every native forward
	 * in the lifecycle methods, and appDestroy clears it on a clean close.
	 */
	public boolean m_bNativeRunning = false;

	/**
	 * Takes one of three paths: if appClosed, nothing is drawn; before native setup, the frame
	 * initializes the native side; after setup, it either refreshes once after surface recreation
	 * or renders and updates the polling controller counters. Every path returns true.
	 */
	public boolean onDrawFrame(GL10 gl)
	{
		///////////////////////////////////////////////////
		//							 						//
		// Renderer part of the Android interface...		//
		//													//
		// Called if rendering is back to life 				//
		//													//
		///////////////////////////////////////////////////

		// get time
		long now = System.currentTimeMillis();

		// frame time from last GL call
		sleep = now - tsleep;
		// On the first call tsleep is 0, so this frame's sleep is the full epoch time. That frame
		// takes the setup branch, which does not use frametime.
		tsleep = now;

		frametime = (int)sleep;


		if(appClosed)
		{
			Log.i("mainRenderer", "appClosed");
		}
		else
		{
			// Each live frame is cleared to opaque black, colour and depth, before any native
			// drawing.
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			if( m_bNativeRunning )
			{
				if(bSurfaceWasCreated)
				{
					// Cleared before the refresh so that exactly one frame refreshes and the next
					// one renders normally.
					bSurfaceWasCreated = false;
					
					// surface was recreated: refresh the native renderer before drawing again
					nativeRefreshRenderer();
					// Every running branch requests another frame, so drawing continues without
					// outside triggers.
					mGlSurfaceView.requestRender();
				}
				else
				{
					nativeRender();
					mGlSurfaceView.requestRender();
					// POLLING MODE ANALOG CONTROLLER
					if (BuildConfig.m_bEnableController && BuildConfig.m_bPollingModeController)
					{
						// Each pressed dpad direction adds this frame's time to its own counter,
						// and the checks below zero a counter once it reaches ANALOG_WAIT_TIME. If
						// ANALOG_WAIT_TIME were 100 with 16 ms frames, a held direction would go
						// 16, 32, …, 96, 112 and then reset to 0. While PMInGame() is true, all
						// four counters are zeroed on every frame.
						if (mGlSurfaceView.m_bUpDpadPressed)
						{
							mGlSurfaceView.analog_wait_up += frametime;
						}
						if (mGlSurfaceView.m_bDownDpadPressed)
						{
							mGlSurfaceView.analog_wait_down += frametime;
						}
						if (mGlSurfaceView.m_bLeftDpadPressed)
						{
							mGlSurfaceView.analog_wait_left += frametime;
						}
						if (mGlSurfaceView.m_bRightDpadPressed)
						{
							mGlSurfaceView.analog_wait_right += frametime;
						}
						if (mGlSurfaceView.analog_wait_up >= mainGLSurfaceView.ANALOG_WAIT_TIME || mGlSurfaceView.PMInGame())
						{
							mGlSurfaceView.analog_wait_up = 0;
						}
						if (mGlSurfaceView.analog_wait_down >= mainGLSurfaceView.ANALOG_WAIT_TIME || mGlSurfaceView.PMInGame())
						{
							mGlSurfaceView.analog_wait_down = 0;
						}
						if (mGlSurfaceView.analog_wait_left >= mainGLSurfaceView.ANALOG_WAIT_TIME || mGlSurfaceView.PMInGame())
						{
							mGlSurfaceView.analog_wait_left = 0;
						}
						if (mGlSurfaceView.analog_wait_right >= mainGLSurfaceView.ANALOG_WAIT_TIME || mGlSurfaceView.PMInGame())
						{
							mGlSurfaceView.analog_wait_right = 0;
						}
					}
				}

			}
			else // first frame: initialize the native side
			{
				
				// Native setup needs the installed APK path from sourceDir. If the package cannot
				// be found, the RuntimeException aborts on the GL thread.
				PackageManager packMgmr	= m_MainObject.getPackageManager();
				try
				{
					appInfo		= packMgmr.getApplicationInfo(main.PACKAGE_NAME, 0);
					apkFilePath	= appInfo.sourceDir;
				}
				catch (NameNotFoundException e)
				{
					e.printStackTrace();
					throw new RuntimeException("Unable to locate assets, aborting...");
				}
				
				//get user's preferred language / country
				String sUserPrefCountryCode = Locale.getDefault().getCountry();
				Log.i( "MainRenderer", "onDrawFrame() sUserPrefCountryCode: " + sUserPrefCountryCode);
				
				// Only the listed languages are mapped, and any other language falls back to EN.
				// Both es and ca map to ES. pt maps to PT-BR only with country BR, so pt_PT gives
				// EN.
				String sUserPrefLanguageCode = "EN"; //default
				if( Locale.getDefault().getLanguage().compareToIgnoreCase(Locale.FRENCH.getLanguage()) == 0 )
					sUserPrefLanguageCode = "FR";
				else if( Locale.getDefault().getLanguage().compareToIgnoreCase(Locale.ITALIAN.getLanguage()) == 0 )
					sUserPrefLanguageCode = "IT";
				else if( Locale.getDefault().getLanguage().compareToIgnoreCase(Locale.GERMAN.getLanguage()) == 0 )
					sUserPrefLanguageCode = "DE";
				else if( Locale.getDefault().getLanguage().compareToIgnoreCase(Locale.JAPANESE.getLanguage()) == 0 )
					sUserPrefLanguageCode = "JP";
				else if( Locale.getDefault().getLanguage().compareToIgnoreCase("es") == 0  )
					sUserPrefLanguageCode = "ES";
				else if( Locale.getDefault().getLanguage().compareToIgnoreCase("ca") == 0  )
					sUserPrefLanguageCode = "ES";
				else if( Locale.getDefault().getLanguage().compareToIgnoreCase("pt") == 0 &&
						  Locale.getDefault().getCountry().compareToIgnoreCase("BR") == 0 )
					sUserPrefLanguageCode = "PT-BR";
				Log.i( "MainRenderer", "onDrawFrame() sUserPrefLanguageCode: " + sUserPrefLanguageCode + " .... device language: " + Locale.getDefault().getLanguage());
				// Language and country are sent before nativeInit, so they are already set when
				// the native side initializes.
				nativeSendLanguageCode(sUserPrefLanguageCode);
				nativeSendCountryCode(sUserPrefCountryCode);
	
				Log.i("path: --- ", "apkFilePath = " + apkFilePath);
				
				// get size
				if( -1 == w || -1 == h )
				{
					w = display.getWidth();
					h = display.getHeight();
				}

				nativeInit(apkFilePath, w, h);

				Log.i("path: --- ", "apkFilePath = " + apkFilePath);

				// native side is now initialized
				m_bNativeRunning = true;
				// The flag is set after nativeInit returns, so the next frame takes the render
				// path; requestRender makes sure that frame comes.
				mGlSurfaceView.requestRender();

				Log.i("path: --- ", "apkFilePath = " + apkFilePath);
			}
		}

		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// public / Interface
	//
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	public void onPause()
	{
		// Native code is paused only once it is running; before that, a pause only logs. For the
		// MARKET_TYPE_GAMESTICK build, any visible input box is also hidden.
		if(m_bNativeRunning) 
		{
			nativePause();
		
			// force hide
			if (BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_GAMESTICK)
				JHideInputBox();
		}
		Log.i("mainRenderer", "onPause()");
	}

	public void onResume()
	{
		if(m_bNativeRunning)
		{
			Log.i("mainRenderer", "onResume() native");
			nativeResume(); 
		}
		else
		{
			Log.i("mainRenderer", "onResume()");
		}
	}

	public void appDestroy(boolean closeAppClean)
	{
		Log.i("mainRenderer", "appDestroy() " + closeAppClean);
		// A clean close means native code has already shut itself down (see the log below), so
		// clearing the flag skips nativeDestroy.
		if(closeAppClean == true) m_bNativeRunning = false;
		if(m_bNativeRunning)
			nativeDestroy();
		else
		{
			Log.i("mainRenderer", "closed from native (clean)");
		}

		// destroy activity
		if(m_MainObject.isFinishing() == false)
		{
			m_MainObject.finish();
			Log.i("mainRenderer", "Activity finish request" );
		}

		// Ends the whole process right after the finish request, so the activity does not take its
		// normal teardown path.
		System.exit(0);
		Log.i("mainRenderer", "appDestroy()");

		appClosed = true;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Java methods for native callbacks
	//
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	public void	JShowHideKeyboard(boolean show)
	{
		Log.d("NamcoWorks", "ShowHideKeyboard #1");

		// A new keyboard panel ?
		if (show != keyboardShown)
		{
			if (show)
			{
				// Brings the text view to the front, requests the soft input on the edit text's
				// window, then also forces it through toggleSoftInput.
				m_MainObject.rl.bringChildToFront(m_MainObject.mApplicationTextView);
				m_MainObject.mApplicationInputManager.showSoftInputFromInputMethod(m_MainObject.mApplicationEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);

				//Force change keyboard
				toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
				keyboardShown = true;
			}
			else
			{
				// Hiding works by sending a synthetic BACK key. Instrumentation.sendKeyDownUpSync
				// blocks until the event is handled and may not be called from the main thread.
				// keyboardShown is cleared after it, so the next show request shows it again.
				if (m_MainObject.mApplicationInputManager.isActive()) // Something showing ?
				{
					Instrumentation instrumentation = new Instrumentation();
					instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				}
				keyboardShown = false;
			}
		}
	}

	//
	// New keyboard input
	//

	public void JShowInputBox( int len, int inputType, int box_type, int x, int y, int width, int height, String str, String hint) 
	{
		// All view work is wrapped in a runnable and run on the UI thread, because native callers
		// may be on the GL thread.
		Runnable r = new Runnable() 
		    {
			public void run() 
			    {
				InputFilter filterInput = new InputFilter() {
				    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						// Rejects the whole inserted chunk if any character is not a-z, A-Z, 0-9,
						// '-' or '_': returning "" drops the entire insertion, and null keeps it
						// unchanged. Pasting "ab c" inserts nothing, and typing "ab_1" is
						// accepted.
						for (int i = start; i < end; i++) 
						    {
							//Make sure the user is enterring a-z,A-Z,-_ or numeric characters only!
							if ((source.charAt(i) >= 'a' && source.charAt(i) <= 'z') || (source.charAt(i) >= 'A' && source.charAt(i) <= 'Z')
									|| (source.charAt(i) >= '0' && source.charAt(i) <= '9') || source.charAt(i) == '-' || source.charAt(i) == '_') 
							    {
								continue;
							    } 
							else 
							    {
							    	return "";
							    }
						    }
						return null;
				    }
				};
				// len caps the total text length. The length filter runs before the character
				// filter, and both replace any earlier filters on this shared field.
				InputFilter filterLength = new InputFilter.LengthFilter(len);
				
				m_MainObject.m_editText = m_MainObject.m_editText0;							
				m_MainObject.m_editText0.setFilters(new InputFilter[] { filterLength, filterInput});
				m_MainObject.m_editText0.setSingleLine();
				// Non-empty initial text is shown as is. Otherwise the field is emptied, and a
				// non-empty hint is also set.
				if(str != null && str != "" && str.length() > 0) {
					m_MainObject.m_editText0.setText(str);
				} else {
					if (hint != null && hint != "" && hint.length() > 0) {
						m_MainObject.m_editText0.setText("");
						m_MainObject.m_editText0.setHint(hint);
					}
					else m_MainObject.m_editText0.setText("");
				}
				
				((RelativeLayout.LayoutParams)m_MainObject.m_editText0.getLayoutParams()).leftMargin = x;
				((RelativeLayout.LayoutParams)m_MainObject.m_editText0.getLayoutParams()).topMargin = y;
				((RelativeLayout.LayoutParams)m_MainObject.m_editText0.getLayoutParams()).width = width;
				((RelativeLayout.LayoutParams)m_MainObject.m_editText0.getLayoutParams()).height = height;
				m_MainObject.rl.requestLayout();
				m_MainObject.m_editText0.requestLayout();
				m_MainObject.m_editText0.setVisibility(View.VISIBLE);
				m_MainObject.m_editText0.requestFocus();
				m_MainObject.mApplicationInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				// On an editor action such as Done, the current text goes to native code.
				// Returning false leaves the default handling of the action in place.
				m_MainObject.m_editText0.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						//pass the entered text to native
						nativeValidateInputEntry(m_MainObject.m_editText0.getText().toString());
						return false;
				    }
				});
				
				m_MainObject.m_editText0.setOnKeyListener(new View.OnKeyListener() {
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
						  // BACK goes through JHideInputBox, which posts the hide and notifies
						  // native code. BUTTON_B hides the field and notifies native code
						  // directly, and only if the field is visible. Every key returns false,
						  // so the field still handles it normally.
						  if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
							JHideInputBox();
				            return false;
				        } else if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_B ) {
				        	if (m_MainObject.m_editText0.isShown())
				        	{
				        		m_MainObject.m_editText0.setVisibility(View.GONE);
				        		nativeHideInputEntry();
				        	}
				            return false;
				        }
				        
				        return false;
				    }
				});
				

			    }
		    };
			m_MainObject.runOnUiThread(r);
	}
	
	public void	JHideInputBox()
	{
		Runnable r = new Runnable() 
		    {
			public void run() 
			    {
				// The visibility check runs when the runnable executes, so two hide requests in a
				// row hide the field and notify native code only once.
				if (m_MainObject.m_editText0.isShown())
				{
					m_MainObject.m_editText0.setVisibility(View.GONE);
					// Toggles the soft keyboard so it closes along with the field.
					m_MainObject.mApplicationInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					nativeHideInputEntry();
					
				}
			    }
		    };
		// Failures while posting to the UI thread are only printed, so callers (including onPause)
		// never see an exception.
		try {
			m_MainObject.runOnUiThread(r);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
	

	public void	JSetVibrate (int time)
	{
		Vibrator v = (Vibrator) m_MainObject.getSystemService(Context.VIBRATOR_SERVICE);
		// time is in milliseconds and goes straight to the system vibrator service.
		v.vibrate(time);
	}

	public void JInitOpenFeint()
	{
		// Like the two methods below, this posts an empty runnable to main.mainHandler, so calling
		// it has no visible effect.
		main.mainHandler.post(new Runnable()
		{
			public void run()
			{
				// no-op
			}
		});
	}
	public void JLaunchOpenFeint()
	{
		main.mainHandler.post(new Runnable()
		{
			public void run()
			{
				// no-op
			}
		});
	}
	
	public void JOpenFeintPostAchievementProgress(String acvID, float percentComplete)
	{
		main.mainHandler.post(new Runnable () 
		{
			public void run()
			{
				// no-op
			}
		});
	}

	//
	// Audio - Barebone		
	//
	
	public String GetPath(String path)
	{
		// Removes every "assets/" occurrence anywhere in the path, not only a leading one.
		// "assets/sfx/hit.ogg" becomes "sfx/hit.ogg", and "data/assets/x" becomes "data/x"; paths
		// without it are returned unchanged.
		String assetPath;

		// Assets?
		if (path.contains("assets/"))
			assetPath = path.replaceAll("assets/", "");
		else
			// No assets, we already have it here
			assetPath = path;

		return assetPath;
	}
	
	
	/**
	 * Audio is not handled on this side: loading always reports success, and the other audio calls
	 * do nothing.
	 */
	public boolean JLoadAudio( String path) 			{ return true; }
	public void JPlayAudio(String path, boolean Loop) 	{}
	public void JStopAudio(String path) 				{}
	public void JPauseAudio(String path) 				{}
	public void JResumeAudio(String path) 				{}
	public void JReleaseAudio(String path) 				{}
	public void JSetNbOfSounds(int maxstreams) 			{}
	public void JSetAudioPosition(String path, long pos){}
	public void JSetAndApplyVolume(String path, int vol){}

	
	public static void LaunchLink(String browserURL)
	{
		final String sfinalLink = browserURL;

		// Static, and posted to main.mainHandler so it can be called from any thread; the link
		// opens through a generic VIEW intent.
		main.mainHandler.post(new Runnable()
		{
			public void run()
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sfinalLink));
				m_MainObject.startActivity(browserIntent);				
			}
		});	
	}

	public void PromptRateMe(String title, String body, String btnRate, String btnLater, String btnNo)
	{
		final String messageTitle = title;
		final String messageBody = body;
		final String sbtnRate = btnRate;
		final String sbtnLater = btnLater;
		final String sbtnNo = btnNo;
		// Each button first reports the user's choice to native code. Only the rate button then
		// opens the store page, with a URL made of BuildConfig.m_marketUrl followed by the package
		// name.
		main.mainHandler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(m_MainObject);
				builder.setTitle(messageTitle).setMessage(messageBody).setPositiveButton(sbtnRate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								nativeRateAppNow();

								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(BuildConfig.m_marketUrl
												+ main.PACKAGE_NAME));
								m_MainObject.startActivity(intent);
							}
						});
				// Does the user want to be prompted for this later?
				builder.setNeutralButton(sbtnLater,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								nativeRateAppLater();
								dialog.dismiss();
							}
						});
				// Absolutely no interest - dont ask me again
				builder.setNegativeButton(sbtnNo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								nativeRateAppNever();
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
	}
	
	public static void DoEmailLaunch(String emailAddrs, String subject)
	{
		final String semailAddrs = emailAddrs;
		final String ssubject = subject;
		// Sends a plain-text message with one recipient and a subject, and always shows a chooser
		// so the user picks the mail app.
		main.mainHandler.post(new Runnable()
		{
			public void run()
			{			
			  String[] tos = { semailAddrs };
			  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			  emailIntent.setType("text/plain");
			  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
			  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ssubject);
			  m_MainObject.startActivity(Intent.createChooser(emailIntent, "Send mail ..."));	
			}
		});

	}
	
	public static void DoPhoneCallLaunch(String phoneNumber)
	{
		final String sphoneNumber = phoneNumber;
		main.mainHandler.post(new Runnable()
		{
			public void run()
			{
				Log.d("NamcoWorks","DoPhoneCallLaunch: phoneNumber: " + sphoneNumber);
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// ACTION_CALL dials without asking, and the number is prefixed with '+', so
				// callers pass digits without the plus: "123" becomes "tel:+123".
				callIntent.setData(Uri.parse("tel:+" + sphoneNumber));
				m_MainObject.startActivity(callIntent);				
			}
		});
	}

	public static boolean CanDoPhoneCallJava()
	{
		// Returns true only when CALL_PHONE and READ_PHONE_STATE are both granted and the device
		// has a phone radio type. Permissions are checked in that order, and only the first one
		// missing is logged.
		boolean canDial = false;
		if(m_MainObject.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		{
			Log.w("NamcoWorks", "CanDoPhoneCallJava: Application needs android.permission.CALL_PHONE to use the phone.");
		}
		else if (m_MainObject.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			Log.w("NamcoWorks", "CanDoPhoneCallJava: Application needs android.permission.READ_PHONE_STATE to use the phone.");
		}
		else
		{
			TelephonyManager refTM = ( TelephonyManager ) ( m_MainObject.getSystemService( Context.TELEPHONY_SERVICE ) );
			int phoneType = refTM.getPhoneType();
			if ( TelephonyManager.PHONE_TYPE_NONE != phoneType)
			{
				canDial = true;
			}
		}

		return canDial;
	}

	/** From InputMethodSession **/
	@Override
	public void appPrivateCommand(String action, Bundle data) {

	}

	@Override
	public void dispatchKeyEvent(int seq, KeyEvent event, EventCallback callback) {

	}

	@Override
	public void dispatchTrackballEvent(int seq, MotionEvent event,
									   EventCallback callback) {

	}

	@Override
	public void displayCompletions(CompletionInfo[] completions) {

	}

	@Override
	public void finishInput() {

	}

	@Override
	public void toggleSoftInput(int showFlags, int hideFlags) {
		if(showFlags != 0){
			m_MainObject.mApplicationInputManager.toggleSoftInput(showFlags, hideFlags);
		}
	}

	@Override
	public void updateCursor(Rect newCursor) {

	}

	@Override
	public void updateExtractedText(int token, ExtractedText text) {

	}

	@Override
	public void updateSelection(int oldSelStart, int oldSelEnd,
								int newSelStart, int newSelEnd, int candidatesStart,
								int candidatesEnd) {

	}

	@Override
	public void dispatchGenericMotionEvent(int seq, MotionEvent event, EventCallback callback) {

	}

	@Override
	public void updateCursorAnchorInfo(CursorAnchorInfo cursorAnchorInfo) {

	}

	public void removeImeSurface() {

	}

	/** end From InputMethodSession **/

	private static int PHONE_ORIENTATION_PORTRAIT = 0;
	private static int PHONE_ORIENTATION_REVERSE_PORTRAIT = 1;
	private static int PHONE_ORIENTATION_LANDSCAPE = 2;
	private static int PHONE_ORIENTATION_REVERSE_LANDSCAPE = 3;
	
	private void sendJsonPropertiesToNativeCode(main activity)
	{
		try
		{
			//get DPI number based of phone screen resolution
			DisplayMetrics displayMetrics = new DisplayMetrics();            
			activity.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displayMetrics);
			int densityDpi = displayMetrics.densityDpi;

			//get device default timezone
			String tz = TimeZone.getDefault().getID();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("dpi", densityDpi);
			jsonObject.put("tz", tz);
		
			nativeSendJsonProperties(jsonObject.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	//Getting current phone orientation
	@SuppressLint("NewApi")
	public static int JGetOrientation()
	{
		// Returns one of the four PHONE_ORIENTATION_* values; any orientation that is neither
		// landscape nor portrait gives PORTRAIT.
		int returnValue = PHONE_ORIENTATION_PORTRAIT;  
		
		int orient = m_MainObject.getResources().getConfiguration().orientation;
		switch(orient) 
		{
			case Configuration.ORIENTATION_LANDSCAPE :
				// On API levels up to FROYO, the display rotation is not queried, so reverse
				// orientations are never reported.
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) 
				{
					returnValue = PHONE_ORIENTATION_LANDSCAPE;	
				}
				else
				{
					int rotation = m_MainObject.getWindowManager().getDefaultDisplay().getRotation();           

					// In landscape, rotation 0 or 90 counts as normal and 180 or 270 as reverse.
					if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
					{
						returnValue = PHONE_ORIENTATION_LANDSCAPE; 
					}
					else
					{
						returnValue = PHONE_ORIENTATION_REVERSE_LANDSCAPE;
					}
				}
			break;
				
			case Configuration.ORIENTATION_PORTRAIT :
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) 
				{
					returnValue = PHONE_ORIENTATION_PORTRAIT;
				}
				else
				{
					int rotation =	m_MainObject.getWindowManager().getDefaultDisplay().getRotation();           
					// In portrait, rotation 90 or 180 counts as reverse and any other value as
					// normal.
					if(rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_180)
					{
						returnValue = PHONE_ORIENTATION_PORTRAIT;
					}
					else
					{
						returnValue = PHONE_ORIENTATION_REVERSE_PORTRAIT;
					}
				}
			break;
		}
		
		return returnValue;
	}

	/**
	 * Locks the current orientation, including the reversed ones.
	 */
	public static void LockScreenRotation(Activity activity)
	{
	    // Stop the screen orientation changing during an event
		int screenOrientation = 0;
		int orientation = activity.getResources().getConfiguration().orientation;
		// getOrientation returns the same Surface.ROTATION_* value as getRotation.
		int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();

	    // rot90 and rot270 decide which quarter turn counts as the normal side and which as the
	    // reversed side.
	    int rot90 = Surface.ROTATION_90;
	    int rot270 = Surface.ROTATION_270;
		    
		// Swaps them for the MARKET_TYPE_AMAZON build unless the model is one of the two names
		// checked.
		if(BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_AMAZON && !(Build.MODEL.equals("Kindle Fire"))
				&& !(Build.MODEL.equals("KFOT")))
		{
			// swapped for Amazon devices other than the first Kindle Fire
			rot90 = Surface.ROTATION_270;
			rot270 = Surface.ROTATION_90;
		}

		// Also swaps them when main reports a landscape natural orientation. Both blocks assign
		// the same swapped values, so if both conditions hold the result is still a single swap.
		// On such a device, ROTATION_270 then counts as normal.
		if( main.m_bNaturalOrientationLandscape )
		{
			rot90 = Surface.ROTATION_270;
			rot270 = Surface.ROTATION_90;
		}
		
		
		// Locks the current configuration's orientation: the normal side gives the plain constant
		// and the reversed side the REVERSE one. A configuration that is neither portrait nor
		// landscape leaves the requested orientation unchanged.
		if ((rotation == Surface.ROTATION_0) || (rotation == rot90)) 
		{
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				activity.setRequestedOrientation(screenOrientation);	
			}
			else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				activity.setRequestedOrientation(screenOrientation);	
			}

		} 
		else if ((rotation == Surface.ROTATION_180) || (rotation == rot270))
		{	
			if (orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				activity.setRequestedOrientation(screenOrientation);		
			} 
			else if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				activity.setRequestedOrientation(screenOrientation);	
			}
		}

  }
	
	public static String GetBuildVersion()
	{
		String version = "";
		// Returns the package's versionName. If the package lookup fails, a RuntimeException is
		// thrown instead of a fallback value.
		PackageManager packMgmr = m_MainObject.getPackageManager();
		try 
		{
			version = packMgmr.getPackageInfo(m_MainObject.getPackageName(), 0).versionName;
			int buildversion = packMgmr.getPackageInfo(m_MainObject.getPackageName(), 0).versionCode;
		} 
		catch (NameNotFoundException e) 
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate package version name, aborting...");
		}
		return version;
	}
	
	public static String JGetDeviceName()
	{
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;

		// Avoids repeating the maker: manufacturer "acme" with model "acme X1" gives "acme X1",
		// while model "X1" gives "acme X1". The prefix check is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		}
		else
		{
			return manufacturer + " " + model;
		}
	}
	
	  public static String GetUDID()
	  {
			String udid = "";
			String szAndroidID = Settings.Secure.getString(m_MainObject.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 

			// Without the m_bUseUniqueUDID build flag, the secure ANDROID_ID is returned as is.
			if (BuildConfig.m_bUseUniqueUDID)
			{
				TelephonyManager mTelephony =  (TelephonyManager)m_MainObject.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				String szImei = mTelephony.getDeviceId(); 
				// A fixed two-character prefix followed by the last digit of the length of each of
				// thirteen Build fields; a BOARD value 12 characters long contributes '2'.
				String szDevIDShort = "35" + (Build.BOARD.length() % 10) +    (Build.BRAND.length() % 10 ) +  (Build.CPU_ABI.length() % 10) +    
						(Build.DEVICE.length() % 10) +  (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +    (Build.ID.length() % 10) + 
						(Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +    (Build.TAGS.length() % 10) + 
						(Build.TYPE.length() % 10) + (Build.USER.length() % 10);   

				WifiManager wm = (WifiManager)m_MainObject.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				String szWLANMAC = wm.getConnectionInfo().getMacAddress();
				String szBTMAC	 = BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getAddress() : null;
				// Joins the device ID, the build digits, ANDROID_ID and both MAC strings; a
				// missing Bluetooth adapter adds the text "null".
				String szLongID = szImei + szDevIDShort + szAndroidID + szWLANMAC + szBTMAC;

				MessageDigest m = null;
				try {
					m = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				// Hashes the joined string with MD5, which gives a 16-byte digest.
				m.update(szLongID.getBytes(),0,szLongID.length());
				byte p_md5Data[] = m.digest();

				String szUniqueID = new String();
				// Each byte becomes two hex digits, with a leading zero below 0x10: 0x0A gives
				// "0a" and 0xFF gives "ff". The upper-cased result is 32 characters long.
				for (int i=0;i<p_md5Data.length;i++)
				{
					int b = (0xFF & p_md5Data[i]);
					// if it is a single digit, make sure it have 0 in front (proper padding) 
					if (b <= 0xF) szUniqueID+="0"; 
					// add number to string 
					szUniqueID+=Integer.toHexString(b); 
				}
				udid = szUniqueID.toUpperCase();
				Log.i("mainRenderer", "GetUDID() - Unique generated -> " +udid);
			}
			else
			{
				udid = szAndroidID;
				Log.i("mainRenderer", "GetUDID() - Secure.ANDROID_ID -> " +udid);
			}

			return udid;
	  }
	  public static String GetAppPackageName()
	  {
		  return m_MainObject.getPackageName();
	  }
	  
	  public static void JGoToMarketGamePage()
	  {
		  Intent intent = new Intent(Intent.ACTION_VIEW);
		  String pkgName = GetAppPackageName();
		  String url = "market://details?id="+pkgName;
		  intent.setData(Uri.parse(url));
		  m_MainObject.startActivity(intent);
	  }


	public static String JGetInternalPath()
	{
		// Returns the static directory path held by main, with no checks here.
		return main.sInternalDirectory;
	}

	public static void JInitMsaLib(String address, String versionServer, String versionGWTClient)
	{
		// Passes the three strings unchanged to MSALibManager.Init.
		MSALibManager.Init(address, versionServer, versionGWTClient );
	}
	

	public static boolean JCreateFolder(String path, String folderName)
	{
		// Returns true only if this call created the folder. An existing folder gives false, as
		// does a failed mkdirs, so callers cannot tell those two cases apart.
		File f = new File(path+"/"+folderName);
		boolean result = false;
		if(false == f.exists())
		{
			result = f.mkdirs();
		}
		return result;
	}
	
    //close activity
	public static void ExitApplication()
	{
		// Only finishes the activity; unlike appDestroy, it neither notifies native code nor ends
		// the process.
		m_MainObject.finish();
	}

	public static void JSetCanRotate(boolean canRotate)
	{
		Log.d("main", "!!!!!!!!!!!!!!!!!!!JSetCanRotate     "+canRotate );
		// true lets the system choose the orientation again; false locks the current one through
		// LockScreenRotation.
		if(canRotate)
		{
			m_MainObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			LockScreenRotation(m_MainObject);
		}
	}
	
}
