package com.zenlelor.namcoworks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenlelor.drm.StartupActivity;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import garvolor.jtwitter.OAuthSignpostClient;
import garvolor.jtwitter.Twitter;
import garvolor.jtwitter.TwitterException;

public class TwitterActivity extends Activity  
{
	private static final String TAG = "TwitterActivity";
	
	// base values
	private static final String TWITTER_USER	= "testuser@mail.example";
	/**
	 * Must stay equal to the scheme of CALLBACK_URL; onNewIntent accepts a redirect only when its
	 * scheme matches this value.
	 */
	private static final String CALLBACK_URL	= "nbnroauthpacmante://pacmante";
	private static final String CALLBACK_SCHEME	= "nbnroauthpacmante";
	/**
	 * Set by TwitterManager.InitTWTApp and read in onCreate, so that call has to come before this
	 * activity starts.
	 */
	public static String CONSUMER_KEY;
	public static String CONSUMER_SECRET;

	// preferences
	SharedPreferences prefs;
	
     //Constant from message file
	private static final String s_sTextTweetKey = "TWEET";
	/**
	 * These defaults are replaced in onCreate by text from nativeGetText. Being static, they keep
	 * the last loaded text for later instances.
	 */
	private static String s_sTextTweet = "Tweet";
	private static final String s_sTextCancelKey = "CANCEL";
	private static String s_sTextCancel =  "CANCEL";
	private static final String s_sTextTitterErrorKey = "TWITTER_ERROR";
	private static String s_sTextTitterError = "Twitter error.";
	private static final String s_sTextSuccesFullPostKey = "TWITTER_SUCCES_POST";
	private static String s_sTextSuccesFullPost =  "Successfully posted: ";
	private static final String s_sTextAuthenticateFirstKey = "TWITTER_AUTHENTICATE_FIRST";
	private static String s_sTextAuthenticateFirst =  "Authenticate first.";
      
 
	// OAuth needs a consumer and a provider
	private OAuthConsumer mConsumer;
	private OAuthProvider mProvider;

	//oauth client & http client
	private OAuthSignpostClient oauthClient;
	
	// jtwitter client
	private Twitter twitter;
	
	/**
	 * Static so it outlives this instance. It is set when OAuthAuthorizeTask opens the
	 * authorization page (a browser activity, not a service to stop).
	 */
	private static Intent authIntent;
	
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
{  
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// With no global context, the activity hands over to StartupActivity and returns before
		// any view or OAuth setup runs.
		if(main.getGlobalContext() == null )
		{
			finish();
		    Intent intent = new Intent(this, StartupActivity.class);
		    startActivity(intent);
		    return;
		} 
		else 
		{
			// Text is loaded only when the whole chain exists. Otherwise the defaults, or the last
			// loaded text, stay in use.
			if(main.instance != null && main.instance.mGLView != null && main.instance.mGLView.mRenderer != null)
			{	
				s_sTextTweet = main.instance.mGLView.mRenderer.nativeGetText(s_sTextTweetKey);  
				s_sTextCancel = main.instance.mGLView.mRenderer.nativeGetText(s_sTextCancelKey);
				s_sTextTitterError =  main.instance.mGLView.mRenderer.nativeGetText(s_sTextTitterErrorKey);
				s_sTextSuccesFullPost =  main.instance.mGLView.mRenderer.nativeGetText(s_sTextSuccesFullPostKey);
				s_sTextAuthenticateFirst =  main.instance.mGLView.mRenderer.nativeGetText(s_sTextAuthenticateFirstKey); 
			}
	
			setContentView(main.getIdentifier("twitterlayout", "layout"));
	
			// config buttons
				Button buttonTwt;
				buttonTwt = (Button) findViewById(main.getIdentifier("buttonTweet", "id"));
				// Either button may be missing from the layout; a missing button keeps its layout
				// text and onCreate carries on.
				if(buttonTwt != null)
					buttonTwt.setText(s_sTextTweet);
				
				Button buttonCTweet;
				buttonCTweet = (Button) findViewById(main.getIdentifier("buttonCancel", "id"));
				if(buttonCTweet != null)
					buttonCTweet.setText(s_sTextCancel);
	
			
					        
			// create oauth consumer and provider on the run
			Log.d(TAG, "CustomerKey: " + CONSUMER_KEY);
			// The request token from OAuthAuthorizeTask is held in mConsumer, so the verifier that
			// arrives in onNewIntent has to reach this same instance.
			mConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			String oauth = System.getProperty("twitter.oauth", "https://api.twitter.com/oauth/");
			mProvider = new DefaultOAuthProvider(oauth + "request_token",
											oauth + "access_token",
											oauth + "authorize");
	
			// get preferences
			prefs = PreferenceManager.getDefaultSharedPreferences (this);
			// Both values are needed. If either is missing, the browser authorization flow starts
			// again.
			String token = prefs.getString("token", null);
			String tokenSecret = prefs.getString("tokenSecret", null);
	
			// check if token and tokenSecret exist in our preferences
			if (token != null && tokenSecret != null) 
			{
				// set credentials to consumer
				mConsumer.setTokenWithSecret(token, tokenSecret);
		
				// create oauth client
				oauthClient = new OAuthSignpostClient(CONSUMER_KEY, CONSUMER_SECRET, token, tokenSecret);
				
				// jtwitter client for manual calls
				twitter = new Twitter(TWITTER_USER, oauthClient);
			} 
			else 
			{  
				// no values in preferences, need to authorize
				Log.d(TAG, "onCreate. Not Authenticated Yet ");
				// Until the callback completes, twitter stays null and tweet() only shows the
				// authenticate message.
				new OAuthAuthorizeTask().execute();
			}
		}
}
	
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {

		EditText askMsg;
		askMsg = (EditText) findViewById(main.getIdentifier("editTextTweet", "id"));
		// On every resume this refills the box with the message passed to TwitterManager.Tweet,
		// replacing whatever is typed there.
		askMsg.setText(TwitterManager.twtMessage);
		
		super.onResume();
		Log.i(TAG, "onResume()");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart()");
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}
	
		
	/**
	 * Call with 'tweet button'
	 * @param view
	 */
	public void tweet(View view) {
		// twitter is set only from stored tokens in onCreate or by RetrieveAccessTokenTask.
		if (twitter == null) {
			Toast.makeText(this, s_sTextAuthenticateFirst, Toast.LENGTH_LONG).show();
		} else {
			EditText statusTxt = (EditText) findViewById(main.getIdentifier("editTextTweet", "id"));
			// Posts the box's current text, which may differ from TwitterManager.twtMessage.
			new PostStatusTask().execute(statusTxt.getText().toString());
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		Log.d(TAG, "intent: " + intent);	
		
		// this is our defined callback
		Uri uri = intent.getData();
		// if valid uri part of our scheme / callback
		if (uri != null && uri.getScheme().equals(CALLBACK_SCHEME)) 
		{
			Log.d(TAG, "callback: " + uri.getPath());

			// retrive pin value from url with correct query parameter
			String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);

			// execute task to get authorized with given verifier pin
			new RetrieveAccessTokenTask().execute(verifier);											
		}                      
	}

	/**
	 * Call by 'cancel button' 
	 * @param view
	 */
	public void Cancel (View view)
	{
		//Send Cancel Message to game
		TwitterManager.TweetFailed();
	    // The native side hears TweetFailed before the activity returns to main.
	    Intent intent = new Intent(this, main.class);
	    startActivity(intent);
	    finish();
}
	
	/**
	 * Async task to retrieve an access token with a given verifier pin.
	 *
	 */
	class RetrieveAccessTokenTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String error = null;
			
			// pin or verifier
			String verifier = params[0];
			try {
				Log.d(TAG, " RetrieveAccessTokenTask mConsumer: " + mConsumer);
				Log.d(TAG, " RetrieveAccessTokenTask mProvider: " + mProvider);
				Log.d(TAG, " RetrieveAccessTokenTask verifier: " + verifier);
				// Trades the request token held in mConsumer plus the verifier for an access
				// token, which mConsumer then holds.
				mProvider.retrieveAccessToken(mConsumer, verifier);
				
				// get secrets
				String token = mConsumer.getToken();
				String tokenSecret = mConsumer.getTokenSecret();
				
				// set credentials to consumer
				mConsumer.setTokenWithSecret(token, tokenSecret);

				Log.d(TAG, String.format("verifier: %s", verifier));
				
				// store secrets as preferences
				prefs.edit().putString("token", token).putString("tokenSecret", tokenSecret).commit();
				
				// new oauth client with credentials
				oauthClient = new OAuthSignpostClient(CONSUMER_KEY, CONSUMER_SECRET, token, tokenSecret);
				
				// new twitter client with credentials
				twitter = new Twitter(null, oauthClient);
				Log.d(TAG, "token retrieved");
			} catch (OAuthMessageSignerException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			}
			// Null means success; onPostExecute shows a toast only for non-null text.
			return error;
		}
		
		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			if(error != null){
				Toast.makeText(TwitterActivity.this, error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Only Used Internally
	 * Async task to set a status by a given string.
	 *
	 */
	class PostStatusTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String msg = null;
			try {
				// Runs on a worker thread, so TweetSucceded or TweetFailed reach native code from
				// that thread.
				twitter.setStatus(params[0]);
				TwitterManager.TweetSucceded();
				msg = s_sTextSuccesFullPost + params[0];
			} catch (TwitterException e) {
				e.printStackTrace();
				TwitterManager.TweetFailed();
				msg = s_sTextTitterError;
			}
			return msg;
		}
		
		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
			Toast.makeText(TwitterActivity.this, msg, Toast.LENGTH_LONG).show();
			
			// Returns to main whether or not the post succeeded.
			Intent i = new Intent(TwitterActivity.this, main.class);
			startActivity(i);
			finish();
		}
	}
	
	
	
	/**
	 * Retrieves a oauth request, which is used to call twitter with
	 *
	 */
	class OAuthAuthorizeTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String error = null;
			Log.d(TAG, "OAuthAuthorizeTask mConsumer: " + mConsumer);
			Log.d(TAG, "OAuthAuthorizeTask mProvider: " + mProvider);
			
			try {
				//retrieve request token and the authorization url
				String callbackUrl = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
				
				// open the authorization url so the user can authorize the app
				authIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl));
				startActivity(authIntent);
				
				// once authorized the callback arrives in onNewIntent
			} catch (OAuthMessageSignerException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				error = s_sTextTitterError;
				e.printStackTrace();
			}
			return error;
		}
		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			if(error != null){
				Toast.makeText(TwitterActivity.this, error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
