package com.zenlelor.namcoworks;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.alertwindow.AlertWindowListener;
import com.zenlelor.nusdk.alertwindow.ModalAlertClickHandler;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreErrors;
import com.zenlelor.nusdk.core.CoreEvents;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;
import com.zenlelor.nusdk.livetuning.BusyStateActivity;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateListener;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.nusdk.pushnotification.PushNotificationReceiver;
import com.zenlelor.util.log.UtilLog;

import java.io.File;

public class NUSDKManager implements NuListener {
	/////////////////////////////////////////////////
	//                   Statics                   //
	/////////////////////////////////////////////////

	// Set this member as publicly accessible to share
	//	static state with other activities.
	public static boolean m_bNABVisible = false;
	public static boolean m_bNAWVisible = false;

	// Set once onCreate has run; m_bNuCoreInited is set once the core reports init success.
	private static boolean bNuEnabled = false;
	private static boolean m_bNuCoreInited = false;
	
	// Controls our custom behavior for first NLT's start inside the demo.
	private static boolean m_bNLTAutoStart = false;
	private static String m_pAutoStartTrigger = null;

	// Determines wether we want our NLT update ui visible or not
	private static boolean m_bNLTInvisible = false;
	
	// Specifies the X/Y anchors of the NAB. These are used for initial placement of the NAB.
	public static int m_nNamcoBarXAnchor = 2;
	public static int m_nNamcoBarYAnchor = 8;
	
	
	/**
	 * Built when the class loads, so it is tied to the looper of the thread that first touches
	 * this class. Every posted runnable runs on that thread.
	 */
	static Handler m_pNusdkHandler = new Handler();
	
	private static int m_nNLTLocation = -1;
	
	// used in checking if we can do some modules specific work *only* if we've already init'ed them
	// if you add more modules, be sure to bump up the arrays by one, and add the new module
	//	to be inited later on.
	private static boolean[] m_bModulesInited;
	private static boolean[] m_bStartModules; // used to remember which modules we're supposed to start later.
	private static int AD_BAR_INDEX = 0;
	private static int ALERT_WINDOW_INDEX = 1;
	private static int LIVE_TUNING_INDEX = 2;
	private static int PUSH_NOTIF_INDEX = 3;


	static NUSDKManager selfReference = null;
    static main m_MainObject;
    
	/////////////////////////////////////////////////
	//          Namco UI Alert Window stuff        //
	/////////////////////////////////////////////////
	private static ModalAlertClickHandler nawModalWindowHandler = null;
	
	
	// This method is responsible for all initialization, and getting our state from our 
	// activity delievered here.  Call it in your onCreate method.
	public static void initNUSDKManager(main mainObject)
	{
		// Must run before onCreate and any J* call. Every static path dereferences selfReference,
		// m_MainObject or the module arrays.
		selfReference = new NUSDKManager();
		m_MainObject = mainObject;
		// One slot per module index below. Adding a module means growing both arrays.
		m_bModulesInited = new boolean[4];
		m_bStartModules = new boolean[4];
	}
	
	public static void onCreate()
	{
		bNuEnabled = true;
		NuCore.onCreate(m_MainObject);
		
		// Get the secret key from native code
		String secretKey = selfReference.nativeGetNuCoreSecretKey();
			
		// Amazon builds pass the Amazon market. Gamestick and all other builds pass Google.
		if(BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_AMAZON)
		{
			// these values are specific to amazon
			NuCore.ConfigInfo config = new NuCore.ConfigInfo(main.class, main.getIdentifier("icon", "drawable"), "1.0.0-test", secretKey, Config.eMarket.Amazon);
			NuCore.init(config, m_MainObject, selfReference);
		}
		else if(BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_GAMESTICK)
		{
			NuCore.ConfigInfo config = new NuCore.ConfigInfo(main.class, main.getIdentifier("icon", "drawable"), "1.0.0-test", secretKey, Config.eMarket.Google);
			NuCore.init(config, m_MainObject, selfReference);
		}
		else
		{
			NuCore.ConfigInfo config = new NuCore.ConfigInfo(main.class, main.getIdentifier("icon", "drawable"), "1.0.0-test", secretKey, Config.eMarket.Google);
			NuCore.init(config, m_MainObject, selfReference);
		}
		
		
		// Live tuning is always initialized here
		JInitLiveTuning();
	}
	
	public static void onStart()
	{
		NuCore.onStart(m_MainObject);
	}
	
	public static void onRestart()
	{
		NuCore.onRestart(m_MainObject);
	}
	
	public static void onPause()
	{
		NuCore.onPause(m_MainObject);
	}
	
	public static void onResume(RelativeLayout rl)
	{
		// Skipped when there is no activity or layout yet; NuCore is not resumed in that case.
		if(m_MainObject != null && rl != null)
			NuCore.onResume(m_MainObject, rl);
	}
	
	public static void onDestroy()
	{
		NuCore.onDestroy(m_MainObject);
	}
	
	/////////////////////////////////////////////////
	//        Live Tuning Stuff                    //
	/////////////////////////////////////////////////

	public static boolean isNLTUpdateAvailable() {
		return LiveTuningUpdateManager.isUpdateAvailable();
	}
	
	public static String JGetDownloadPath(){
		// Returns null until onCreate has run.
		if(!bNuEnabled)
			return null;
		
		final String downloadPath = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
		UtilLog.d("NamcoWorks", "JGetDownloadPath: " + downloadPath);
		
		return downloadPath;
	}
	
	public static void JStartNamcoBar() {
		AdBar.start();
	}
	
	public static int JLiveTuningCheckSDCardState() {
		// 2 = mounted, 1 = not mounted and busy, 0 = not mounted
		if(!LiveTuningUpdateManager.checkSDCardMounted()) {
			if(LiveTuningUpdateManager.checkSDCardBusy()) {
				return 1;
			}
			return 0;
		}
		return 2;
	}
	
	public static void JLiveTuningSetDownloadLocation(final int nLocation) {
		m_nNLTLocation = nLocation;
		LiveTuningUpdateManager.setNLTDownloadLocation(nLocation);
	}
	
	public static boolean JLiveTuningBusy() {
		// true if busy, false if not busy.
		return  !LiveTuningUpdateManager.isOperationDone();
	}
	
	public static void JStartLiveTuning(final String sTrigger) {
		// Make sure we aren't calling start *before* the NLT module is completely done
		//	initing.
		if(!m_bModulesInited[LIVE_TUNING_INDEX]) {
			UtilLog.i("NUSDKManager", "NLT not finished initing");
			return;
		}
			
		
		// Locks on the class, the same lock onNotify holds while setting m_bNuCoreInited. Without
		// it, a trigger stored just after onNotify consumed the deferred flags would never run.
		synchronized(NUSDKManager.class) {
			// Core not ready yet: remember the trigger for a later auto start.
			if(!m_bNuCoreInited) {
				// Only the latest trigger is kept; an earlier pending trigger is overwritten.
				// onNotify replays it only if m_bStartModules[LIVE_TUNING_INDEX] was also set by
				// JInitNLT.
				m_bNLTAutoStart = true;
				m_pAutoStartTrigger = sTrigger;
				return;
			}
			
			LiveTuningUpdateManager.getAndExecuteCommands(sTrigger);
		}
	}
	
	public static void JInitLiveTuning() {
		// Getting our visible/invisible state from native code.
		m_bNLTInvisible = selfReference.NLTIsInvisible();
		LiveTuningUpdateManager.setLiveTuningInvisible(m_bNLTInvisible); 
		
		// Perform first NLT method initialization
		LiveTuningUpdateManager.init(m_MainObject, "NLT2");
		if(!m_bNLTInvisible)
		{
			final BusyStateActivity.BusyStateConfigInfo busyStateConfig = new BusyStateActivity.BusyStateConfigInfo(
					main.getIdentifier("busy_state", "layout"),
					main.getIdentifier("tvBusyStateTitle", "id"),
					main.getIdentifier("tvBusyStateInfoText", "id"),
					main.getIdentifier("tvBusyStateActionText", "id"),
					main.getIdentifier("tvBusyStateProgressText", "id"),
					main.getIdentifier("ivBusyStateIcon", "id"),
					main.getIdentifier("pbBusyStateProgress", "id"),
					main.getIdentifier("llHorizontalLayout", "id"),
					main.getIdentifier("bButtonInternal", "id"),
					main.getIdentifier("bButtonExternal", "id"),
					main.getIdentifier("bButtonConfirm", "id"));
			
			LiveTuningUpdateManager.setBusyStateProps(0, "The Awesome Live Tuning", "Press BACK to cancel!", true, busyStateConfig);
		}
		
		// Forward NLT callbacks to native code.
		LiveTuningUpdateManager.setListener(new LiveTuningUpdateListener()
		{
			public void onSuccess()
			{
				UtilLog.d("test", "NLT success");
				selfReference.NLTSetCurrentState(0);
			}

			public void onFailed(boolean quitApp)
			{
			}

			public void onStart()
			{
				UtilLog.d("NLT_DEBUG", "NLT Start");
			}

			public void onUpdateFound() 
			{
				UtilLog.d("NLT_DEBUG", "NLT Update found");
				
				if(m_bNLTInvisible)
				{
					selfReference.NLTUpdateFound();
					LiveTuningUpdateManager.startBusyState();
					
					return;
				}
				
				// Visible mode pauses native rendering before the busy-state UI takes over.
				// Invisible mode instead hands the update to native code and keeps rendering.
				m_MainObject.mGLView.mRenderer.nativePause();
				LiveTuningUpdateManager.startBusyState();
			}

			public void onStateChange(BusyStateActivity.eNLTStates nState)
			{
				UtilLog.d("NLT_DEBUG", "NLT State: " + nState);
				
				if(m_bNLTInvisible)
				{
					// Need to communicate this intent change to our .so
					if(nState == BusyStateActivity.eNLTStates.COMPLETE)
					{
						// In invisible mode, completion re-sends the download directory to native
						// code, since the location may have changed during the update.
						selfReference.SetNLTDownloadDirT(LiveTuningUpdateManager.getDownloadDirAbsolutePath());
						BusyStateActivity.setImageViewImage(main.getIdentifier("ivBusyStateIcon", "id"), 
								main.getIdentifier("icon", "drawable"));
					}
				}				
				
				// Need to communicate this intent change to our .so
				if(nState == BusyStateActivity.eNLTStates.DOWNLOAD)
					selfReference.NLTSetCurrentState(2);
				if(nState == BusyStateActivity.eNLTStates.INSTALL)
					selfReference.NLTSetCurrentState(3);
				if(nState == BusyStateActivity.eNLTStates.ERROR)
					selfReference.NLTSetCurrentState(4);
				if(nState == BusyStateActivity.eNLTStates.COMPLETE)
					selfReference.NLTSetCurrentState(5);
			}

			public void onProgressChange(long nCurProgress) 
			{
				selfReference.NLTSetCurrentProgress(nCurProgress);
			}

			@Override
			public void requestDownloadLocation() 
			{
				selfReference.requestNLTDownloadLocation();	
			}
			
			@Override
			public void launchRemoveUSBDialog()
			{
				selfReference.launchRemoveUSBDialog();
			}
			
			@Override
			public void onSDCardRemoved()
			{
				selfReference.SDCardRemovedDialog();
			}

			@Override
			public void notifyNoMemory(long nBytesNeeded)
			{
				// Need to communicate this intent change to our .so
				selfReference.notifyNoMemory(nBytesNeeded);
			}
		});
		
		// Marks live tuning inited before the directory is handed to native code. JStartLiveTuning
		// checks only this flag.
		m_bModulesInited[LIVE_TUNING_INDEX] = true;
		
		// Pass the download dir along into the .so
		final String nltDir = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
		selfReference.SetNLTDownloadDirT(nltDir);
	}
	
	// Does nothing.
	public static void JNLTStartDownload() {
	}
	
	public static void JNLTStopDownload() {
		m_pNusdkHandler.post(new Runnable() {
			public void run() {
				LiveTuningUpdateManager.stop();
			}
		});
	}
	
	public static long JNLTGetTotalDownloadSize() {
		return LiveTuningUpdateManager.getNLTDownloadSize();
	}
	
	public static void JInitNLT(final boolean bStartImmediately, final String startTrigger) {
		// Locks on the class as onNotify does, so the core's success cannot come between the
		// check and the deferred flag.
		synchronized(NUSDKManager.class) {
			m_bNLTAutoStart = bStartImmediately;
			m_pAutoStartTrigger = startTrigger;
			
			// Before the core is ready, the start is deferred to onNotify; the trigger was saved
			// above for that replay.
			if(!m_bNuCoreInited) {
				m_bStartModules[LIVE_TUNING_INDEX] = true;
				return;
			}
		}
		
		if(bStartImmediately)
			JStartLiveTuning(m_pAutoStartTrigger);
	}
	
	public static void JLiveTuningMoveToInternalMemory(final boolean bMove) {
		LiveTuningUpdateManager.switchToInternalMemory(bMove);

		// Switching memory changes the download directory, so native code is given the new path.
		selfReference.SetNLTDownloadDirT(LiveTuningUpdateManager.getDownloadDirAbsolutePath());
	}
	
	/////////////////////////////////////////////////
	//               NA Bar Stuff                  //
	/////////////////////////////////////////////////

	// This has to determine the X/Y anchors.
	public static void JSetAnchorsNamcoBar(final int anchorX, final int anchorY) {
		//Namco Work's numbers and ours ended up different.
		m_pNusdkHandler.post(new Runnable() {
			public void run() {
				m_nNamcoBarXAnchor = anchorX;
				m_nNamcoBarYAnchor = anchorY;
				
				if(!m_bNuCoreInited) {
					m_bStartModules[AD_BAR_INDEX] = true;
				} else {
					// Maps the caller's anchors to the bar's position flags: X 16 gives 1 and
					// anything else gives 2; Y 4 or 8 passes through and anything else gives 0.
					// For example, anchors (16, 8) give 1 | 8 = 9.
					int xOb = (anchorX == 16) ? 1 : 2;
					int yOb = (anchorY == 4) ? 4 : ((anchorY == 8) ? 8 : 0);
					
					// Need to find a better way to keep this classes
					// external interface consistant across platforms
					// You can't have it both ways can you?
					// Can just have my own constants as well, and change
					// in the deeper method.
					if(m_bModulesInited[AD_BAR_INDEX]) {
						AdBar.setPosition(xOb | yOb);
					}
				}
			}
		});
    }
    
    // Shows or hides the NAB.
    public static void JShowNamcoBar(final boolean bShow, final int anchorX, final int anchorY) {
    	m_pNusdkHandler.post(new Runnable() {
			public void run() {
		    	// Update our current state vars so a later init keeps the requested state.
				m_bNABVisible = bShow;

		    	m_nNamcoBarXAnchor = anchorX;
				m_nNamcoBarYAnchor = anchorY;
		    	
		    	// While an alert window is showing, the bar stays hidden. The requested state is
		    	// still stored above, so the dismiss and visibility callbacks can restore it from
		    	// m_bNABVisible.
		    	if(m_bNAWVisible) {
		    		return;
		    	}
		    	
		    	// Y is X, X is Y, should be flipped, still works correctly?
		    	if(bShow) {
		    		// The anchors are passed in swapped order (Y first, then X).
		    		// JSetAnchorsNamcoBar posts a further runnable, so the position is applied
		    		// after this one finishes, not inline.
		    		NUSDKManager.JSetAnchorsNamcoBar(m_nNamcoBarYAnchor, m_nNamcoBarXAnchor);
		    	}
		    	
		    	if(m_bModulesInited[AD_BAR_INDEX])
		    		AdBar.setAdVisible(bShow);
			}
		});
    }
    
    // Initializes the NAB.
    public static void JInitNamcoBar(final int anchorX, final int anchorY) {
    	m_pNusdkHandler.post(new Runnable() {
			public void run() {
		    	m_nNamcoBarXAnchor = anchorX;
		    	m_nNamcoBarYAnchor = anchorY;
		    	
		    	
		    	if(!m_bNuCoreInited)
		    	{
		    		m_bStartModules[AD_BAR_INDEX] = true;
		    		return;
		    	}

			    // Same anchor-to-flag mapping as in JSetAnchorsNamcoBar; keep the two in step. The
			    // defaults (2, 8) give 2 | 8 = 10.
			    int xOb = (anchorX == 16) ? 1 : 2;
			    int yOb = (anchorY == 4) ? 4 : ((anchorY == 8) ? 8 : 0);
		    	
			    NuError error = AdBar.init(m_MainObject, m_MainObject.rl);
			    // A failed init leaves the module marked not inited, yet position and start are
			    // still called below.
			    m_bModulesInited[AD_BAR_INDEX] = error == null;

		    	AdBar.setPosition(xOb | yOb);
			    AdBar.start();
			    
			    // Applies the visibility stored by any JShowNamcoBar call that arrived before
			    // init, so an early show or hide request is not lost; applied here, not posted, so
			    // a show posted after this init stands.
			    if(m_bModulesInited[AD_BAR_INDEX] && !m_bNAWVisible)
			    	AdBar.setAdVisible(m_bNABVisible);
			}
		});
    }
    
    public static int JGetNamcoBarHeight() {
    	return AdBar.GetAdBarHeight();
    }
    /////////////////////////////////////////////////

	public static void JCancelAlertWindow() {
		AlertWindow.stopAll();
	}
	
    /////////////////////////////////////////////////
	//               NA Window Stuff               //
	//       This is a wrapper method for our      //
	//        Namco Alert Window classes.          //
	/////////////////////////////////////////////////
	public static void JShowAlertWindow(final int alertGroupID) {
		// If the alert window isn't inited yet, tell native code nothing is shown.
		if(!m_bModulesInited[ALERT_WINDOW_INDEX])
		{
			selfReference.NAWVisibilityChanged(false);
			return;
		}
		
		AlertWindow.getAlerts(m_MainObject.rl, nawModalWindowHandler, alertGroupID, 0.0f, 0.0f);
	}

	public static void JInitAlertWindow() {
		m_pNusdkHandler.post(new Runnable() {
			public void run() {
				if(!m_bNuCoreInited)
				{
					m_bStartModules[ALERT_WINDOW_INDEX] = true;
					return;
				}

				AlertWindow.init(m_MainObject, true);

				AlertWindow.setDialogOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// the AlertDialog started by the AlertWindow class
						// will call onDismiss here when the it is dismissed by any means
						
						UtilLog.d("NUSDKManager", "onDismiss");
						
						selfReference.NAWVisibilityChanged(false);
						NUSDKManager.m_bNAWVisible = false;
						// Stamps the dismissal time that didResumeFromAlertWindow compares
						// against.
						m_nLastTimeClosedAlert = System.currentTimeMillis();
						
						if(m_bNABVisible)
							AdBar.setAdVisible(true);
					}
				});
				
				nawModalWindowHandler = new ModalAlertClickHandler() {
					@Override
					public void onModalPositive(DialogInterface dialog) {
						// fires when positive modal button hit
						UtilLog.d("test", "NAW click <YES>");
					}
					@Override
					public void onModalNeutral(DialogInterface dialog) {
						// fires when neutral modal button hit
						UtilLog.d("test", "NAW click <CANCEL>");
					}
					@Override
					public void onModalNegative(DialogInterface dialog) {
						// fires when negative modal button hit
						UtilLog.d("test", "NAW click <NO>");
					}
				};
				AlertWindow.setInGameActionListener(new AlertWindowListener() { 
					@Override
					public void onInGameActionReceived(String inGameAction) {
						// Here's where the SDK will notify you of any in game actions received.
						UtilLog.d("test", "InGameAction received: " + inGameAction);	
						
					}
					@Override
					public void onAlertVisibilityChanged(boolean isAlertVisible) {
						// this will fire when the alert popup visibility changes
						UtilLog.d("NuSDKManager", "!!!!onAlertVisibilityChanged  " +  isAlertVisible);
						
						NUSDKManager.m_bNAWVisible = isAlertVisible;
						
						// The bar and an alert window are never shown together. The bar comes back
						// only if the game last asked for it to be visible.
						if(m_bNAWVisible)
						{
							if(AdBar.isAdVisible())
								AdBar.setAdVisible(false);
						}
						else
						{
							if(m_bNABVisible)
								AdBar.setAdVisible(true);
						}
						
						selfReference.NAWVisibilityChanged(isAlertVisible);
					}
				});

				m_bModulesInited[ALERT_WINDOW_INDEX] = true;
			}
		});
	}
	
	/////////////////////////////////////////////////
	//                Push Stuff                   //
	//	Initializes the push messaging system.      //
	/////////////////////////////////////////////////
	public static void JInitPushMessages() {
		m_pNusdkHandler.post(new Runnable() {
			public void run() {

				if(!m_bNuCoreInited)
				{
					m_bStartModules[PUSH_NOTIF_INDEX] = true;
					return;
				}
				
				PushNotificationReceiver.init(m_MainObject);
				PushNotificationReceiver.register(m_MainObject);
				
				m_bModulesInited[PUSH_NOTIF_INDEX] = true;
			}
		});
	}		
		
		
	
	
	
	
	/////////////////////////////////////////////////
	//               Overridden Methods            //
	//      All this stuff happens from within     //
	//     the Nu Core service layer.              // 
	/////////////////////////////////////////////////
	
	@Override
	public void onError(NuError nuError) 
	{
		if(nuError instanceof CoreErrors.Initialize)
		{
			// Core init errors are not handled on Android.
		}
	}
	
	@Override
	public void onNotify(NuNotifyEvent nuEvent) 
	{
		if (nuEvent instanceof CoreEvents.CoreInitSuccess) 
		{
			synchronized(NUSDKManager.class)
			{
				// The guard makes the deferred starts run at most once, even if the core reports
				// success again. Each start below checks m_bStartModules, which was set only when
				// that module was asked for before the core was ready.
				if(!m_bNuCoreInited){
					m_bNuCoreInited = true;
				
					//NLT
					//	Start the modules that were requested before the core was ready.
					if(m_bStartModules[LIVE_TUNING_INDEX] && m_bNLTAutoStart)
						JStartLiveTuning(m_pAutoStartTrigger);
					
					//NAB
					if(m_bStartModules[AD_BAR_INDEX])
						JInitNamcoBar(m_nNamcoBarXAnchor, m_nNamcoBarYAnchor);
					
					//Alert Window
					if(m_bStartModules[ALERT_WINDOW_INDEX])
						JInitAlertWindow();
					
					//Push
					if(m_bStartModules[PUSH_NOTIF_INDEX])
						JInitPushMessages();
				}
			}
		}
	}
	
	/////////////////////////////////////////////////
	//            JNI Exposed Methods              //
	//     Logic needed only by our java code	   //
	//		   potentially between .so and		   //
	//		suite module entry point.			   //
	/////////////////////////////////////////////////

	private static long m_nLastTimeClosedAlert = 0;
	
	public static boolean didResumeFromAlertWindow()
	{
		// True if an alert window was dismissed within the last 3000 ms. Before any dismissal,
		// m_nLastTimeClosedAlert is 0, so this is false.
		return ((System.currentTimeMillis() - m_nLastTimeClosedAlert) <= 3000);
	}
	
	public static boolean HandleBackKey()
	{
		return AlertWindow.handleBackButton();
	}
	
	public static void ReceivedPushNotificationID(String pNotificationID)
	{
		selfReference.nativeGotPushRegID(pNotificationID);
	}
	
	public void SetNLTDownloadDirT(String dir)
	{
		SetNLTDownloadDir(dir);
	}
	
	public native void NLTUpdateFound();
	public native void NLTSetCurrentState(int state);
	public native void NLTSetCurrentProgress(long progress);
	public native void SetNLTDownloadDir(String dir); 
	public native boolean NLTIsInvisible();
	public native void NAWVisibilityChanged(boolean bIsVisible);
	
	public native float nativeGetNuCoreTimerDelay();
	
	public native String nativeGetNuCoreSecretKey();
	
	public native void nativeGotPushRegID(String pRegID);

	public native void requestNLTDownloadLocation();
	public native void launchRemoveUSBDialog();
	public native void SDCardRemovedDialog();
	public native void notifyNoMemory(long nBytesNeeded);
	/////////////////////////////////////////////////
	//            Miscellaneous Methods            //
	/////////////////////////////////////////////////
	public static void JDeleteFolders(String[] sArrayOfFiles)
	{
		 // Each path is trimmed; paths that do not exist are skipped. A null array throws.
		 for (int i = 0; i < sArrayOfFiles.length; i++) 
		 {
			 File current_file = new File(sArrayOfFiles[i].trim());
			 
			 if(!current_file.exists())
				 continue;
			 
			 DeleteRecursive(current_file);
		 }
	}
	private static void DeleteRecursive(File fileOrDirectory)
	{
	    // Children are deleted first because File.delete fails on a non-empty directory. Failed
	    // deletes are ignored.
	    if(fileOrDirectory.isDirectory())
	    {
	        // listFiles() returns null if the directory can't be read
	        File[] children = fileOrDirectory.listFiles();
	        if(children != null)
	            for(File child : children)
	        	    DeleteRecursive(child);
	    }

	    fileOrDirectory.delete();
	}
}
