/*
 * Connects native code to the Facebook SDK through static state and static methods. SetContext
 * must run first to keep the activity, then InitApp builds the active session, reusing a cached
 * token if one exists. Post, SendRequest and GetFriendsList act at once when logged in; otherwise
 * each stores its work in a single QueueRequest slot and calls Login, and LoginProcessFinished
 * runs that stored work once it receives a name. Dialog and Graph results arrive at shared
 * callback objects held in static fields, which report back through the native methods.
 */
package com.zenlelor.facebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.zenlelor.namcoworks.main;

import org.json.JSONException;
import org.json.JSONStringer;

public class FacebookManager {
	public final static String EXPIRES = "expires_in";
	public final static String KEY = "facebook-session";
	public final static String TOKEN = "access_token";
	public final static String USER_DETAILS_KEY = "fb-details";
	public final static String USER_DETAILS_FIRST_NAME = "first_name";
	public final static String USER_DETAILS_LAST_NAME = "last_name";
	
	public static int FRIENDS_LOAD_LIMIT = 2;
	
	public static boolean m_bInitialised = false;
	public static boolean m_bInUse = false;
	
	private static String appID;
	private static String appName;
	private static String actionLinkStr;
	private static String actionLinkName;
	public static Bundle ApiParams;
	public static String[] permissions = {"offline_access", "publish_stream"};
	public static String tag = "FacebookManager";//Used for logs
	public static boolean gettingFriendsUsing = false;

	/**
	 * Tags the kind of work a QueueRequest replays after login; requestTypeUndefined matches no
	 * branch of QueueRequest.execute.
	 */
	enum RequestType
	{
		requestTypeUndefined,
		requestTypePost,
		requestTypeGetFriends,
		requestTypeInvite,
	};	

	public static main m_pMainInstance = null;
	
	public static FacebookManager FBManagerInstance = null;
	
	private static Session.StatusCallback m_pStatusCallback = new SessionStatusCallback();
	public static Request.GraphUserCallback m_pRequestMeCallback = new MeRequestCallback();
	public static Request.GraphUserListCallback m_pRequestFriendsCallback = new GetFriendsRequestCallback();
	public static WebDialog.OnCompleteListener m_pPostRequestCallback = new PostRequestCallback();
	public static WebDialog.OnCompleteListener m_pInviteRequestCallback = new InviteRequestCallback();
	/**
	 * Single shared instances: the friends-using callback carries the invite message as state, so
	 * the message must be set through SetMessageToSend before that callback's request is started.
	 */
	public static Request.GraphUserListCallback m_pGetFriendsUsingRequestCallback = new GetFriendsUsingRequestCallback();
	
	/**
	 * Holds at most one pending action, and a second call made while logged out replaces the
	 * first; it is cleared by QueueRequestCompleted or by a login that ends without a name.
	 */
	private static QueueRequest m_pRequestToRunAfterLogin = null;
	
	/**
	 * Must be called before InitApp, Login or any dialog, because all of them use the stored
	 * activity.
	 */
	public static void SetContext(main mainInstance)
	{
		//Save a reference to the parent activity (main)
		m_pMainInstance = mainInstance;
		
		// Log the initialisation event
		Log.i(tag, "InitFacebookManager()");
	}

	/**
	 * Stores the action link used by later Post calls and, only when no session is active yet,
	 * builds one for appID.
	 */
	public static void InitApp(String appID, String appName, String actionLinkStr, String actionLinkName)
	{
		// log the initApp details
		Log.d( 
			tag, 
			" App Name: " + appName);
		Log.d(
			tag, 
			"Action Link: " + actionLinkStr + 
			" ActionLink Name: " + actionLinkName);
		
		FacebookManager.appID = appID;
		FacebookManager.appName = appName;
		FacebookManager.actionLinkStr = actionLinkStr;
		FacebookManager.actionLinkName = actionLinkName;
		
		//Initialising Facebook API
		Session session = Session.getActiveSession();
		if(session == null)
		{
			session = new Session.Builder(m_pMainInstance).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(m_pMainInstance)).setApplicationId(appID).build();
			Session.setActiveSession(session);
			// A cached token was loaded, so the session is opened straight away and the status
			// callback fires; otherwise the session waits for Login.
			if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{
				session.openForRead(new Session.OpenRequest(m_pMainInstance).setCallback(m_pStatusCallback));
			}
		}
		m_bInitialised = true;
	}
	public static void SetActionLink(String actLinkStr,String actLinkName)
	{
		actionLinkName = actLinkName;
		actionLinkStr = actLinkStr;
	}
	/**
	 * Does nothing when the session is already open; a closed session is replaced with a fresh one
	 * before opening, since the SDK does not reopen a closed session.
	 */
	public static void Login()
	{
		Session session = Session.getActiveSession();
		if(session == null || !(session.isOpened()))
		{
			if(session == null || session.isClosed())
			{
				session = new Session.Builder(m_pMainInstance).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(m_pMainInstance)).setApplicationId(appID).build();
				Session.setActiveSession(session);
			}
			
			session.openForRead(new Session.OpenRequest(m_pMainInstance).setCallback(m_pStatusCallback));
		}
	}
	public static boolean IsLoggedIn()
	{
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	/**
	 * Clearing the token information also removes the cached token, so a later InitApp will not
	 * reopen the session by itself.
	 */
	public static void Logout()
	{
		Session session = Session.getActiveSession();
		if(session != null && !session.isClosed())
		{
			session.closeAndClearTokenInformation();
		}
		
	}

	/**
	 * The actions value is a JSON object built from the current action link, e.g. name "Play" and
	 * link L give {"name":"Play","link":L}; it is fixed into the bundle here, so a later
	 * SetActionLink does not change a queued post.
	 */
	public static void Post(final String caption, final String link, final String imageLink, final String description)
	{
		final Bundle params = new Bundle();
		params.putString("name", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", imageLink);
		JSONStringer actions = null;
		try
		{
			actions = new JSONStringer().object()
					.key("name").value(actionLinkName)
					.key("link").value(actionLinkStr)
					.endObject();
			params.putString("actions", actions.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		params.putString("actions", actions.toString());
		
		if(!IsLoggedIn())
		{
			m_pRequestToRunAfterLogin = new QueueRequest(RequestType.requestTypePost, params, false);
			Login();
			return;
		}
		
		// Dialogs are views, so they are built and shown on the UI thread whichever thread called
		// Post.
		m_pMainInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebDialog feedDialog =
						(new WebDialog.FeedDialogBuilder(m_pMainInstance,
						     Session.getActiveSession(),
						     params))
						    .setOnCompleteListener(m_pPostRequestCallback)
						    .build();
				feedDialog.show();
			}
		});
	}

	/**
	 * With toFriendsUsing, friends who already use the app are fetched first and the callback
	 * shows the requests dialog with them as suggestions; without it, the requests dialog opens at
	 * once.
	 */
	public static void SendRequest(final String message, final boolean toFriendsUsing)
	{
		//Setup initial message
		final Bundle params = new Bundle();
		params.putString("message", message);
				
		if(!IsLoggedIn())
		{
			m_pRequestToRunAfterLogin = new QueueRequest(RequestType.requestTypeInvite, params, toFriendsUsing);
			Login();
			return;
		}
		
		if(toFriendsUsing)
		{
			((GetFriendsUsingRequestCallback)m_pGetFriendsUsingRequestCallback).SetMessageToSend(message);
			
			//Get the IDs of the friends that have already installed the application.
			Session session = Session.getActiveSession();
			Request req = Request.newMyFriendsUsingAppRequest(session, m_pGetFriendsUsingRequestCallback);
			req.executeAsync();
		}
		else
		{
			m_pMainInstance.runOnUiThread(new Runnable() {
				public void run()
				{
					WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_pMainInstance,
						     Session.getActiveSession(),
						     params)).setOnCompleteListener(m_pInviteRequestCallback).build();
					requestsDialog.show();
				}
			});
		}
	}

	/**
	 * Does nothing when logged out; the result goes to the shared me-request callback.
	 */
	public static void requestUserData()
	{
		if(IsLoggedIn())
		{
			Session session = Session.getActiveSession();
			Request req = Request.newMeRequest(session, m_pRequestMeCallback);
			req.executeAsync();
		}
	}

	public static void GetFriendsList()
	{
		if(!IsLoggedIn())
		{
			m_pRequestToRunAfterLogin = new QueueRequest(RequestType.requestTypeGetFriends, null, false);
			Login();
			return;
		}
		Session session = Session.getActiveSession();
	    Request req = Request.newMyFriendsRequest(session, m_pRequestFriendsCallback);
	    req.executeAsync();
	}
    
	/**
	 * Posts through main.mainHandler and sets FLAG_FULLSCREEN on the dialog window to hide the
	 * status bar; completion always goes to the invite callback, whatever the action.
	 */
	public static void showDialogWithoutNotificationBar(final String action, final Bundle params) {
        main.mainHandler.post(new Runnable() {
            public void run() {
                WebDialog dialog = new WebDialog.Builder(
                		m_pMainInstance, 
                		Session.getActiveSession(), 
                		action, params)
                        .setOnCompleteListener(m_pInviteRequestCallback)
                        .build();
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.show();
            }
        });
    }

	//Callbacks
	public static void QueueRequestCompleted()
	{
		// Called at the end of QueueRequest.execute so the same action is not replayed on a later
		// login.
		m_pRequestToRunAfterLogin = null;
	}
	/**
	 * A null name means the login failed or the session closed: native code is told, with
	 * bCancelled passed through, and the pending action is dropped so a later login does not run
	 * it.
	 */
	public static void LoginProcessFinished(String fullName, boolean bCancelled)
	{
		if(fullName == null)
		{
			DidNotLogin(bCancelled);
			m_pRequestToRunAfterLogin = null;
		}
		else
		{
			UserLogedIn(fullName);
			if(m_pRequestToRunAfterLogin != null)
			{
				m_pRequestToRunAfterLogin.execute();
			}
		}
	}
	//Native calls
	public static native void DidNotLogin(boolean bCancelled);
	public static native void UserLogedIn(String fullName);
	public static native void DialogCompleted(boolean bCompletedSuccessfully);
	public static native void DialogFailed(String sError);
	/**
	 * Called once per block of at most 50 friends between StartSendingFriendsList and
	 * EndSendingFriendsList, or once with false and null arrays when the friends request fails.
	 */
	public static native void AddFriendsToList(boolean bSuccess, String[] ayFriends, String[] ayIDs );
	public static native void SendInvitesFinished(boolean bSuccess, String[] pIDsSentTo);
	
	
	/**
	 * Reads the fb-details preferences and returns an empty string instead of null, e.g. after the
	 * status callback has cleared them on close.
	 */
	public static String GetFirstName()
	{
		String firstName = m_pMainInstance.getSharedPreferences(USER_DETAILS_KEY, android.content.Context.MODE_PRIVATE).getString(USER_DETAILS_FIRST_NAME, null);
		if(firstName == null) firstName = "";
		return firstName;
	}

	public static String GetLastName()
	{
		String lastName = m_pMainInstance.getSharedPreferences(USER_DETAILS_KEY, android.content.Context.MODE_PRIVATE).getString(USER_DETAILS_LAST_NAME, null);
		if(lastName == null) lastName = "";
		return lastName;
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		Session session =  Session.getActiveSession();
		Session.saveSession(session, outState);
	}
	
	/**
	 * Forwards the login activity result to the active session so an open started by openForRead
	 * can finish; nothing happens before SetContext or when there is no session.
	 */
	public static void onActivityResult(main activity, int requestCode, int resultCode, Intent data) 
	{
		if(m_pMainInstance != null)
		{
			Session session = Session.getActiveSession();
			if(session != null)
			Session.getActiveSession().onActivityResult(m_pMainInstance, requestCode, resultCode, data);
		}
	}
	public static native void StartSendingFriendsList(int nTotalFriendCount);
	public static native void EndSendingFriendsList();
	public static ProgressDialog mSpinner;
	
}
