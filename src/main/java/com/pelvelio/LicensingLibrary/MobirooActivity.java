/*
 * Shows a splash screen with an Exit button, then checks whether the locally stored library APK is
 * intact and recent enough. If it is, the library is loaded with a DexClassLoader; if not, a
 * progress dialog is shown, and preparing that dialog starts a background thread that asks the
 * server for a copy, writes it to internal storage and records a hash and timestamp in shared
 * preferences. The thread reports its outcome through a handler on the UI thread, which then
 * either loads the library or shows an error screen that offers to email the details. The loaded
 * class is kept in a static field, so the static helpers can call its splash, banner, open and
 * close methods by reflection from other activities.
 */
package com.pelvelio.LicensingLibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MobirooActivity extends Activity {
	/**
	 * Dialog id used with showDialog and dismissDialog; this is the only id for which
	 * onCreateDialog builds a dialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	
	/**
	 * Status codes the download thread sends in Message.arg1. The handler also passes them to
	 * setProgress, so the dialog's progress only ever shows 0, 1 or 2.
	 */
	private static final int LIBRARY_CONNECTION = 0;
	private static final int LIBRARY_WRITEERROR = 1;
	private static final int LIBRARY_COMPLETE   = 2;
	/**
	 * Passed as the last argument of the library's banner method; reflection widens the boxed byte
	 * to match that method's int parameter.
	 */
	private static final byte BANNER_TYPE = 2;
	
	/**
	 * Set once the user taps the splash's continue button; after that, onRestart finishes this
	 * activity and the close hook is skipped.
	 */
	private boolean launchingApp;
	private ProgressThread progressThread;
	private ProgressDialog progressDialog;
	/**
	 * Same object as this, set in onCreate; anonymous listeners and the download thread use it as
	 * their Context.
	 */
	private MobirooActivity instance;
	/**
	 * Static so that getBanner, MobirooOnOpen and MobirooOnClose can reach it from other
	 * activities; it stays null until loadLib loads the class, and until then those helpers do
	 * nothing.
	 */
	private static Class LIB_CLASS = null;
	/**
	 * True only when a library that already passed verification is being refreshed; a connection
	 * failure then falls back to the local copy instead of showing an error.
	 */
	private boolean periodicCheck;
	

	private static final Class<DRMLicensing> MAIN_ACTIVITY = DRMLicensing.class;
	
	private final String ERROR_NoConnection = "Could not connect to remote location, please check your connection and try again later.";
	private final String ERROR_FileWriteError = "Could not save required data to device.";
	/**
	 * Exception message stored by the download thread before it posts a failure status; it goes
	 * into the body of the error email.
	 */
	private String error_msg = "";
	
	///////////////////////////////////////////
	private final String LIB_PACKAGE = "com.mobiroo.Mobiroo";
	private final String LIB_PREFTAG = "MobiLibHash";
	private final String LIB_NAME = "MobirooLibraries.apk";
	private final String LIB_URL= "http://mobile.appstore.example/appLibrary.aspx?";
	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms.
	 */
	private final long LIB_CHECK_PERIOD = (1000L * 60L * 60L * 24L * 7L);		// 1 week between library updates
	
	private static final String LOG_TAG = "MobirooActivity";
	///////////////////////////////////////////
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case PROGRESS_DIALOG:
	        progressDialog = new ProgressDialog(instance);
	        progressDialog.setMessage("Loading...");
	        return progressDialog;
	    default:
	        return null;
	    }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // onPrepareDialog runs on every showDialog call, so each display of the dialog resets
	    // progress and starts a new download thread.
	    switch (id) {
	    case PROGRESS_DIALOG:
	        progressDialog.setProgress(0);
	        progressThread = new ProgressThread(handler);
	        progressThread.start();
	        break;
	    default:
	    }
	}
	
	// Define the Handler that receives messages from the thread and update the progress
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// arg1 holds one of the LIBRARY_* codes, and exactly one message arrives per thread
			// run.
			int total = msg.arg1;	            
	        progressDialog.setProgress(total);	
	        if (total == LIBRARY_COMPLETE){
	        	dismissDialog(PROGRESS_DIALOG);
	        	loadLib();
	        }
	        if (total == LIBRARY_CONNECTION){
	        	Log.e(LOG_TAG, "Library Connection Error");
	        	dismissDialog(PROGRESS_DIALOG);
	        	// The local library already verified in onCreate, so a failed refresh can still
	        	// load it.
	        	if (periodicCheck){
	        		loadLib();
	        	}
	        	else{
	        		onLibraryFailure( ERROR_NoConnection, error_msg);
	        	}
	        }
	        if (total == LIBRARY_WRITEERROR){
	        	Log.e(LOG_TAG, "Library Write Error");
	        	dismissDialog(PROGRESS_DIALOG);
	        	onLibraryFailure( ERROR_FileWriteError, error_msg);
	        }
	     }
	};
	
	/**
	 * Clears the screen to a white page, then starts the download indirectly through showDialog
	 * and onPrepareDialog.
	 */
	private void getOnlineLib(){
    	LinearLayout splashPage = new LinearLayout(instance);
    	splashPage.setOrientation(LinearLayout.VERTICAL);
    	splashPage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	splashPage.setBackgroundColor(Color.WHITE);
    	Button button = new Button(instance);
    	
    	button.setText("Exit");
    	button.setGravity(Gravity.CENTER);
    	
    	button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				instance.finish();
		    }
        });
    	
    	setContentView(splashPage);
    	showDialog(PROGRESS_DIALOG);
	}
	
	/**
	 * Returns true only when the file exists, a hash is stored, and the MD5 of the file bytes,
	 * with the first byte replaced by the low 8 bits of the stored download time, equals that
	 * hash. Any read failure returns false, which forces a download.
	 */
	private boolean verifyLibrary(){
		File libFile = new File( instance.getFilesDir().toString() + "/"  + LIB_NAME);
    	if (libFile.exists() ){
    		SharedPreferences prefs = getSharedPreferences(LIB_PREFTAG, Context.MODE_PRIVATE);
    		String tagValue = prefs.getString(LIB_PREFTAG, "None");
    		if (tagValue != "None"){
    			try {
    				FileInputStream fis = new FileInputStream(libFile);
    				byte[] fileData = new byte[fis.available()];
    				fis.read(fileData);
    				fis.close();
    				
    				// The stored hash was taken with the first byte replaced by the download time
    				long time = prefs.getLong(LIB_PREFTAG + "Time", System.currentTimeMillis());
    				// Example: a stored time of 1000 ms is 0x3E8, whose low byte 0xE8 becomes byte
    				// -24.
    				fileData[0] = (byte) (0xFF & time);
    				
    				String md5Hash = md5(fileData);
    				if (md5Hash.compareTo(tagValue) == 0){
    					return true;
    				}
    			}
    			catch (FileNotFoundException e ) {
    			}
    			catch (IOException e){    				
    			}
    		}
    	}
    	return false;
	}
	
	/**
	 * Returns 32 lowercase hex characters, or an empty string if MD5 is unavailable. Each byte is
	 * masked to 0..255 and left-padded, so 0x0A becomes "0a".
	 */
	private static final String md5(byte[] data) {
        String md5 = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
             digest.update(data);
                final byte messageDigest[] = digest.digest();
                final StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < messageDigest.length; i++) {
                        String h = Integer.toHexString(0xFF & messageDigest[i]);                        
                        while (h.length() < 2){
                            h = "0" + h;
                        }
                         hexString.append(h);
                }
                md5 = hexString.toString();                
        } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
        }
        return md5;
	}
	
	/**
	 * Finds the running task whose base activity belongs to this package. If that task holds only
	 * one activity (this one), the main activity must be started. If it holds more, finishing
	 * returns to the activity below. If no task matches, it also returns true.
	 */
	private boolean needStartApp(){
		final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1024);
		if (!tasksInfo.isEmpty()) {
		    final String ourAppPackageName = getPackageName();
		    for (int i = 0, size = tasksInfo.size(); i < size; i++) {
		        final RunningTaskInfo taskInfo = tasksInfo.get(i);		        
		        if (ourAppPackageName.equals(taskInfo.baseActivity.getPackageName())) {
		        	if (taskInfo.numActivities == 1){
		        		return true;
		        	}
		        	else{
		        		return false;
		        	}
		        }
		    }
		}
		return true;
	}
	
	private void loadLib(){
		try {
			// Loads the downloaded APK from the files directory and writes its optimized dex
			// output to the same directory.
			DexClassLoader classloader = new DexClassLoader(instance.getFilesDir().toString() +  "/" + LIB_NAME,
			instance.getFilesDir().toString(), null, ClassLoader.getSystemClassLoader());
			LIB_CLASS = classloader.loadClass(LIB_PACKAGE);
		}
		catch (Exception e){
			Log.e(LOG_TAG, "Error reading MobirooLibraries File");
			// A class that fails to load shows the error screen, whereas a failure in the splash
			// call below only logs and leaves the current screen in place.
			onLibraryFailure( ERROR_FileWriteError, e.getMessage());
			return;
		}
		
		View[] views = null;
		try {
			Method getMobirooSplash = LIB_CLASS.getMethod("getMobirooSplash", new Class[] {Context.class});
	        // The receiver is null because the library method is static. It returns an array whose
	        // element 0 is the splash layout and whose element 1 is the continue button.
	        views = (View []) getMobirooSplash.invoke(null, this);
		}
		catch (Exception e){
			Log.e(LOG_TAG, "Error Reading MobirooLibraries");
			return;
		}

        Button goToApp = (Button) views[1];        
		goToApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result is set to OK before starting the main activity or finishing, so a
				// caller waiting for a result sees success either way.
				setResult(Activity.RESULT_OK);
				launchingApp = true;
				if (needStartApp()){
					instance.startActivity(new Intent(instance, MAIN_ACTIVITY));
				}
				else{
					instance.finish();
				}
			}
		});
		
		setContentView(views[0]);
		// The open hook fires only after the library's splash is on screen.
		MobirooOnOpen(this);
	}
	
	/**
	 * Returns originalView unchanged when no library is loaded or the call fails. Otherwise it
	 * gives originalView fill-parent params with weight 1 and returns the view produced by the
	 * library.
	 */
	public static View getBanner(Activity activity, View originalView){
		View banner = originalView;
		if (LIB_CLASS != null){
			originalView.setLayoutParams(new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
			banner = originalView;
			try {
				Method getMobirooBanner = LIB_CLASS.getMethod("getMobirooBanner", new Class[] {Context.class, View.class, int.class});			
				banner = (View) getMobirooBanner.invoke(null, activity, originalView, BANNER_TYPE);
							
			 }
			 catch (Exception e){
				 Log.e(LOG_TAG, "Error reading MobirooLibraries");
				 e.printStackTrace();
			 }
		}
		return banner;
	}
	
	/**
	 * Can be called from any activity; it does nothing until loadLib has set LIB_CLASS, and any
	 * reflection failure is only logged.
	 */
	public static void MobirooOnOpen(Activity a){
		if (LIB_CLASS != null){
			Log.d(LOG_TAG, "Starting application...");
			try {
				Method onOpen = LIB_CLASS.getMethod("MobirooOnOpen", new Class[] {Context.class});
				onOpen.invoke(null, a);
			}
			catch (Exception e){
			   Log.e(LOG_TAG, "Error reading MobirooLibraries");
			   e.printStackTrace();
		    }
		}
	}
	
	
	/**
	 * Counterpart of MobirooOnOpen, with the same null guard and the same error handling.
	 */
	public static void MobirooOnClose(Activity a){
		if (LIB_CLASS != null){
			Log.d(LOG_TAG, "Leaving application...");
			try {
				Method onClose = LIB_CLASS.getMethod("MobirooOnClose", new Class[] {Context.class});
				onClose.invoke(null, a);				
			}
			catch (Exception e){
			    Log.e(LOG_TAG, "Error reading MobirooLibraries");
			    e.printStackTrace();
		    }
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		launchingApp = false;
		instance = this;		
    	LinearLayout splashPage = new LinearLayout(instance);
    	splashPage.setOrientation(LinearLayout.VERTICAL);
    	splashPage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	splashPage.setBackgroundColor(Color.WHITE);
    	Button button = new Button(instance);
    	
    	button.setText("Exit");
    	button.setGravity(Gravity.CENTER);
    	
    	button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The Exit button on the initial screen reports RESULT_CANCELED to any caller.
				instance.setResult(Activity.RESULT_CANCELED);
				instance.finish();
			}
        });
    	
    	splashPage.addView(button);
    	setContentView(splashPage);
    	
    	// There are three paths. A library that is valid and fresh loads at once. A valid one
    	// older than LIB_CHECK_PERIOD refreshes with periodicCheck set. A missing or mismatched
    	// one forces a download, and a failure there shows the error screen.
    	if (verifyLibrary()){
    		long currentTime = System.currentTimeMillis();
    		SharedPreferences prefs = getSharedPreferences(LIB_PREFTAG, Context.MODE_PRIVATE);
    		long lastDownloadTime = prefs.getLong(LIB_PREFTAG + "Time", System.currentTimeMillis());
    		Log.e(LOG_TAG, "TimeDifference = " + (currentTime - lastDownloadTime));    		
    		// Example: a download 8 days ago gives 691,200,000 ms, which is more than 604,800,000,
    		// so a refresh runs.
    		if (currentTime - lastDownloadTime > LIB_CHECK_PERIOD){
    			Log.e(LOG_TAG, "Doing periodic check");
    			periodicCheck = true;
        		getOnlineLib();
    		}
    		else{
    			Log.w(LOG_TAG, "All checks passed sucessfully");
    			loadLib();
    		}
    	}
    	else {
    		Log.w(LOG_TAG, "Verification Failed, Forced Download");
    		getOnlineLib();
    	}    	
	}
	
	@Override
	protected void onRestart() {
	    super.onRestart();
	    // Once the user has continued into the app, coming back here closes this splash instead of
	    // showing it again.
	    if (launchingApp){
	    	finish();	    	
	    }
	    else{
	    	MobirooOnOpen(this);
	    }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The close hook runs only when the user did not continue into the app.
		if (!launchingApp){
			MobirooOnClose(this);
		}
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!launchingApp){
			MobirooOnClose(this);
		}
	}
	
	
	/**
	 * Replaces the content with an error screen that shows visibleResponse. The email body joins
	 * both strings with a newline.
	 */
	private void onLibraryFailure(final String visibleResponse, final String privateResponse){
		LinearLayout layout = new LinearLayout( instance );
        layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        layout.setVerticalGravity(Gravity.TOP);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        TextView title = new TextView( instance );
        title.setText( "Initialization Error" );
        title.setTextScaleX(1.25f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(10, 20, 10, 10);
        
        TextView tv = new TextView(instance);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(visibleResponse);
        tv.setPadding(10, 10, 10, 40);
        
        final Button dlg_sendEmail = new Button( instance );
        dlg_sendEmail.setText( " Send Error Details ");
        dlg_sendEmail.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // measure(0, 0) uses UNSPECIFIED specs, which gives the button's natural width before
        // layout so that Exit can be given the same width.
        dlg_sendEmail.measure( 0, 0 );
        
        final Button dlg_OK = new Button( instance );
        dlg_OK.setText( "Exit" );
        dlg_OK.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        dlg_OK.setWidth( dlg_sendEmail.getMeasuredWidth() );
        
        dlg_OK.setOnClickListener( new View.OnClickListener (){
        	public void onClick(View v) {
        		instance.finish();
        	}
        });
        
        dlg_sendEmail.setOnClickListener( new View.OnClickListener (){
        	public void onClick(View v) {
        		Intent emailError = new Intent(android.content.Intent.ACTION_SEND);
        		emailError.setType("plain/text");
        		emailError.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"errors@appstore.example"});
        		emailError.putExtra(android.content.Intent.EXTRA_SUBJECT, "Initialization Error");
        		emailError.putExtra(android.content.Intent.EXTRA_TEXT, visibleResponse + '\n' + privateResponse);
        		
        		instance.startActivity( Intent.createChooser( emailError, "Send error details..." ));       		
        	}
        });
        
        layout.addView(title);
        layout.addView(tv);
        layout.addView(dlg_sendEmail);
        layout.addView(dlg_OK);
        setContentView(layout);
	}
	
	/**
	 * Builds a query with the MD5 of the current file (or 0 if there is none) and the package
	 * name. It reads a 4-character status, and the rest of the body is the library. Each run posts
	 * one message: a connection error on exceptions, complete when the status is "0002", and
	 * otherwise the outcome of the write step.
	 */
	private class ProgressThread extends Thread{
	     Handler mHandler;
	     ProgressThread(Handler h) {
	          mHandler = h;
	     }
	     public void run() {
	    	 Message msg = mHandler.obtainMessage();
	    	 byte[] fileData = null;
	    	 HttpURLConnection httpCon = null;
	    	 
	    	 String md5Hash;
	    	 File libFile = new File( instance.getFilesDir().toString() + "/" + LIB_NAME);
	   		 StringBuilder urlString = new StringBuilder();
	   		 urlString.append(LIB_URL);
	   		 
	    	 try{	    		 
	   		     urlString.append("md5=");
				 if (libFile.exists()){
					 FileInputStream fis = new FileInputStream(libFile);
					 byte[] data = new byte[fis.available()];
					 fis.read(data);
					 fis.close();
					 // The hash sent to the server is taken over the raw file, unlike the hash
					 // stored in preferences.
					 urlString.append(md5(data));					 
				 }
				 else{
					 urlString.append(0);
				 }
				 urlString.append("&p=");
				 urlString.append(instance.getPackageName());				 
				 URL url = new URL(urlString.toString());				 
				 httpCon = (HttpURLConnection) url.openConnection();
				 InputStream input = httpCon.getInputStream();				
				 ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				 byte[] code = new byte[4];
				 
				 // The first 4 bytes are read as a status string; only the bytes after them are
				 // kept as library data.
				 input.read(code, 0, 4);				 
				 String successCode = new String(code);
				 
				 if (successCode.compareTo("0001") == 0){
				 	Log.e(LOG_TAG, "Writing to file");
				 	byte[] data = new byte[2048];
				 	int nRead;
				 	// Copies the rest of the stream in chunks of up to 2048 bytes until read
				 	// returns -1.
				 	while ((nRead = input.read(data, 0, data.length)) != -1) {
	  	              buffer.write(data, 0, nRead);
				 	}
				 	buffer.flush();
				 	fileData = buffer.toByteArray();
				 	input.close();
				 	buffer.close();
				 }	
				 
				 // "0002": the library on the device is already current
				 if (successCode.compareTo("0002") == 0){
					 msg.arg1 = LIBRARY_COMPLETE; 
		   		 	 mHandler.sendMessage(msg);
		   		 	 httpCon.disconnect();
		   		 	 return;
				 }
				 
			}
			catch (Exception e){
				e.printStackTrace();
				error_msg = e.getMessage();
				msg.arg1 = LIBRARY_CONNECTION;
				mHandler.sendMessage(msg);
	            return;
			}
	    	finally {
	    		httpCon.disconnect();
	    	}	    	
	    	
	   		// For any status other than "0001", fileData is still null, so the write below throws
	   		// and is reported as LIBRARY_WRITEERROR.
	   		try {	    		 
				 if (libFile.exists()){
					 libFile.delete();					 
				 }
				 libFile.createNewFile();
				 FileOutputStream fileOut = new FileOutputStream (libFile);
				 fileOut.write(fileData);
				 fileOut.flush();
				 fileOut.close();
				 				 
				 long time = System.currentTimeMillis();				 				 
				 // The file keeps its original first byte; only the in-memory copy hashed for
				 // preferences is altered, using the same step verifyLibrary repeats.
				 fileData[0] = (byte) (0xFF & time);
				 md5Hash = md5(fileData);
				 SharedPreferences prefs = MobirooActivity.this.getSharedPreferences (LIB_PREFTAG, Context.MODE_PRIVATE);
				 // The hash and the time are committed in two separate edits, so verifyLibrary
				 // reads both on a later start.
				 prefs.edit().putString(LIB_PREFTAG, md5Hash).commit();
				 prefs.edit().putLong(LIB_PREFTAG + "Time", time).commit();
	   		}
			catch (Exception e){
				error_msg = e.getMessage();
				msg.arg1 = LIBRARY_WRITEERROR;
	   		 	mHandler.sendMessage(msg);
				e.printStackTrace();
	            return;
			}
	   		// Reached only after the file and both preference values are saved.
	   		msg.arg1 = LIBRARY_COMPLETE; 
	   		mHandler.sendMessage(msg);	    	 
	     }
   }
}
