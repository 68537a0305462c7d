package com.zenlelor.namcoworks;

import android.content.Intent;
import android.util.Log;

/**
 * Static bridge through which native code starts TwitterActivity.
 */
public class TwitterManager
{
	public static String tag = "TwitterManager";

	private static boolean m_bInitialised = false;
	public static String twtMessage;
	public static Intent twtIntent;
	public static main m_MainObject;
	
	
	/**
	 * Must run before Tweet, which uses m_MainObject and twtIntent without null checks.
	 */
	public static void SetContext(main mainObject)
	{
		m_MainObject = mainObject;
		
		Log.i(tag, "InitTwitterManager()");
		
		//Create intent of twitter log-in activity
		twtIntent = new Intent(m_MainObject, TwitterActivity.class);
	}
	
	//Store the consumer key and secret used for OAuth
	public static void InitTWTApp(String consumerKey,String consumerSecret)
	{
		Log.d(tag, "CustomerKey: " + consumerKey);
		 
		// Without this call, Tweet only logs an error and opens nothing.
		m_bInitialised = true;
		
		TwitterActivity.CONSUMER_KEY = consumerKey;
		TwitterActivity.CONSUMER_SECRET = consumerSecret;
	}
	
	/**
	 * Implemented in native code and called from PostStatusTask and Cancel.
	 */
	public static native void TweetSucceded();
	public static native void TweetFailed();
	public static native void FriendListObtained(long[] userIds);
	
	//Post tweet to twitter account
	public static void Tweet(String message)
	{
		//check if app is initialised
		if(!m_bInitialised)
		{
			Log.e(tag, "Twitter App Not Initialised(call InitTWTApp)");
		}
		else
		{
			//assign message
			twtMessage = message;
			
			//Check if not paused or somehowe life cycle comes to play
			if(m_MainObject.mGLView != null)
				m_MainObject.mGLView.safePause();
			
			//start activity
			m_MainObject.startActivity(twtIntent);
			
			//output to log
			Log.i(tag, "Trying to send message :" + message);
		}
	}
	
	public static void GetFriendsList()
	{
	}
}
