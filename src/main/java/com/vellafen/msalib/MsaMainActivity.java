/*
 * Shows the library's HTML pages in a WebView and turns the custom URLs those pages navigate to
 * into native actions on profiles, login, the client cache and JNI callbacks. Static setters build
 * m_browserLink (and, for some, the login callback) before the activity starts, and onCreate loads
 * that link. Code on any thread posts numbered messages to the static handler, which runs the
 * matching JavaScript function in the page on the main thread; the text argument travels in the
 * shared javascriptMessage field. The web views, callbackLogin, lastUrl and the counters are
 * static, so they outlive a single activity instance. onDestroy gives callbackLogin a result if no
 * other path has set callbackLoginCalled.
 */
package com.vellafen.msalib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.vellafen.msalib.clientCache.MsaClientCache;
import com.vellafen.msalib.clientCache.MsaClientCacheManager;
import com.vellafen.msalib.language.MsaLanguageManager;
import com.vellafen.msalib.profile.MsaMyProfile;
import com.vellafen.msalib.profile.MsaProfile;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class MsaMainActivity extends Activity
{
	/**
	 * Root layout created in onCreate; every web view, spinner and close button is attached to it
	 * and detached from it.
	 */
	private RelativeLayout 		rl;
	/**
	 * Spinner added in onCreate. onPageFinished removes it only for pages outside
	 * GWT_CLIENT_ADDRESS.
	 */
	private ProgressBar 		progress;
	
	/**
	 * Message codes for the handler below. SEND_REGISTER_ERROR is also stored in
	 * m_lastRegisterError by sendRegisterError.
	 */
	private static final int	SEND_REGISTER_ERROR 			= 0;
	
	private static final int	SEND_EMAIL_CHANGE_ERROR 		= 1;
	private static final int	REFRESH_HOME_PAGE				= 2;
	private static final int	SEND_FACEBOOK_IMPORT_RESULT		= 3;
	
	private static final int	SHOW_LOADING					= 4;
	private static final int	HIDE_LOADING					= 5;
	private static final int	SET_ONLINE_TRUE					= 6;
	private static final int	SET_ONLINE_FALSE				= 7;
	private static final int	SEND_NICKNAME_CHANGE_ERROR		= 8;
	private static final int	RELOAD_PAGE						= 9;
	private static final int	OPEN_ERROR_PAGE					= 10;
	private static final int	SET_CACHE_MODE					= 11;
	private static final int	SET_NICKNAME					= 12;
	private static final int	SEND_EMAIL_ERROR				= 13;
	private static final int	SET_LOGIN_ERROR					= 14;
	private static final int	SET_NICKNAME_AVAILABILITY		= 15;
	private static final int	FINISH_ACTIVITY					= 16;
	private static final int	RESET_CONTEXT					= 17;
	private static final int	LOAD_URL						= 18;
	

	/**
	 * Created by createHandler at the end of each onCreate with the no-argument constructor, so it
	 * is bound to the main thread's looper. It stays null until the first onCreate, and each
	 * static sender checks for null, so messages sent before then are dropped.
	 */
	public static Handler handler;

	/**
	 * Static, so it survives the activity. onCreate builds a new one whenever m_browserLink is
	 * non-empty and reuses the existing one when it is empty.
	 */
	private static WebView m_webView;
	/**
	 * Created once in the first onCreate and kept hidden. It loads the sign-out and
	 * password-reminder pages, which MsaSecondWebViewClient handles.
	 */
	private static WebView m_secondWebView;
	/**
	 * Created on first use by prepareChangeNickname. It runs the login page that gets a fresh
	 * authorization code.
	 */
	private static WebView m_bnidLoginWebView;

	/**
	 * Milliseconds, so 20 s. The watchdog in onPageStarted waits this long and then half as long
	 * again (10 s) before it opens the error page.
	 */
	private final static int TIMEOUT_WEBVIEW = 20000;
	/**
	 * Host and path used as the OAuth redirect_uri in setOauthSignInLink.
	 */
	public final static String BNID_REDIRECT_PAGE = "www.game-portal.example/terms";
	
	/**
	 * The URL the next onCreate loads. An empty value makes onCreate reuse the current m_webView
	 * instead of loading anything. The static set...Link and set...Page methods and
	 * onReceivedError overwrite it.
	 */
	private static String m_browserLink 		= MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html#page=register";
	
	/**
	 * Receives the login result, true or false. callbackLoginCalled records whether it has been
	 * given one, so onDestroy can send a fallback result only when no other path did.
	 */
	private static MsaCallback<Boolean> callbackLogin = null;
	private static boolean callbackLoginCalled = false;

	/**
	 * Static, so the close buttons are added only once until onDestroy or a close click resets it
	 * to false.
	 */
	public static boolean bButtonExitDisplayed = false;
	Button btnExit;
	Button btnExitExpanded;

	/**
	 * -1 means no error recorded. sendRegisterError sets it and clearLastRegisterError resets it.
	 */
	private static int m_lastRegisterError 		= -1;
	/**
	 * Last URL this code told the main web view to load. The back key, the offline handling, the
	 * Register and Exit branches and the watchdog all decide their behaviour from it.
	 */
	private static String lastUrl = "";
	
	/**
	 * Single shared argument slot. A sender writes it and then posts a message, and the handler
	 * reads it when the message runs, so a second sender in between overwrites the first text.
	 */
	public static String javascriptMessage = "";
	public static String nicknameAvailability = "";
	
	/**
	 * Incremented in each onCreate and decremented in each onDestroy. When it drops back to 0,
	 * onDestroy reports the page closed to native code.
	 */
	public static int m_WebviewsCounter = 0;
	
	/**
	 * Time of the last onDestroy, read by wasWebviewRecentlyClosed.
	 */
	private static long m_lastWebviewCloseTime = 0;
	
	/**
	 * Final URL composed in onCreate, with the online and debug parameters added for client pages.
	 */
	private String url;
	
	/**
	 * Set false by onPageStarted and true by onPageFinished and onDestroy. Watchdog threads read
	 * it after sleeping to see whether the load has finished.
	 */
	private boolean pageFinished = false;
	
	/**
	 * False until the first onPageFinished of this instance attaches m_webView to rl.
	 */
	private boolean webviewAdded = false;
	
	/**
	 * When true, the next first onPageFinished skips re-attaching m_webView. That branch consumes
	 * the flag and sets it back to false.
	 */
	public static boolean m_bLoadUrlOnly = false;
	
	/**
	 * True once the page is loading from cache only, either because onCreate found no network or
	 * because the watchdog's first timeout switched to the cache. The watchdog then goes straight
	 * to the error page.
	 */
	private boolean useCachedPage = false;
	
	/**
	 * Set by the watchdog before it opens error.html, so onPageFinished calls setLanguageOnline
	 * rather than the unexpected-error text. It is cleared there.
	 */
	private boolean timeoutReached = false;
	
	/**
	 * While true, onKeyDown and onKeyUp swallow the back key. It is set during registration and
	 * login requests and cleared when they progress.
	 */
	public static boolean backButtonDisabled = false;
	
	/**
	 * Guards startLogin. A URL with a code can arrive in both onPageStarted and
	 * shouldOverrideUrlLoading, and only the first call starts a login while the flag is set.
	 */
	private boolean isInAuthorizationCodeCheck = false;
	
	/**
	 * Minimum gap in milliseconds between two accepted ImportFacebook clicks. Example: clicks at
	 * t=0 and t=1500 accept only the first; a click at t=2500 is accepted.
	 */
	private static final int FB_IMPORT_DELAY = 2000;
	
	private long lastFacebookImportTime = -1;
	
		
	 /**
	  * Client for m_secondWebView. On the password-reminder page after the mail is sent, it
	  * triggers the confirmation in the main page and removes itself. On any other reminder page
	  * it shows itself above everything else.
	  */
	 private final class MsaSecondWebViewClient extends WebViewClient {
	        @Override
	        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host, String realm) {
	            // Answers any HTTP authentication challenge with the fixed credentials, without
	            // asking the user.
	            handler.proceed("HTTP_AUTH_USER_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
	        }		
	    
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            Log.d("LOGOUT", "startPage: " + url);
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	Log.d("LOGOUT", "finishPage: " + url);
	        	
	        	if (url.contains("https://www.id-service.example/v2/oauth2/remind")) {
	        		// The more specific mode=mail form is tested inside the general reminder test,
	        		// so the two outcomes do not overlap.
	        		if (url.contains("https://www.id-service.example/v2/oauth2/remind?mode=mail&client_id=")) {
	        			hideLoading();
	        			m_webView.loadUrl("javascript:window.showPasswordChangedConfirmation()");
	        			m_secondWebView.setVisibility(View.GONE);
	            		rl.removeView(m_secondWebView);
	        		}
	        		else {
		        		hideLoading();
		        		m_secondWebView.setVisibility(View.VISIBLE);
		        		// removeView before addView is needed because addView throws when the
		        		// child already has a parent. Re-adding also places the view last, which
		        		// draws it on top.
		        		rl.removeView(m_secondWebView);
		        		rl.addView(m_secondWebView);
	        		}
	        	}
	        }
	        
	 }

	 
	 /**
	  * Client for the main web view. Its shouldOverrideUrlLoading is the bridge from page links to
	  * native actions, and its other callbacks handle page attachment, localisation of the local
	  * error pages, the close buttons and load failures.
	  */
	 private final class MSAWebViewClient extends WebViewClient {
	
			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {			
				// Cleared at each start so that the watchdog started below only sees a finish that
				// comes from this load or a later one.
				pageFinished = false;
				// Fall back to the cached page, then to the error page, if loading takes too long
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						// Watchdog on its own thread. After 20 s it acts only if the load has not
						// finished and url still equals lastUrl, so a navigation that has since
						// been replaced does nothing. Example with a stalled network: at t=20 s it
						// posts SET_CACHE_MODE then RELOAD_PAGE, which the handler runs in that
						// order, so the reload uses the cache; at t=30 s it opens error.html if
						// the page is still unfinished.
						try {
							Thread.sleep(TIMEOUT_WEBVIEW);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
							
						// lastUrl is set only for loads started by this code, so redirects and
						// in-page links never match and never time out here.
						if (!pageFinished && url.contentEquals(lastUrl)) {
							if (!useCachedPage) {
								if (handler != null){
									handler.sendEmptyMessage(SET_CACHE_MODE);
									handler.sendEmptyMessage(RELOAD_PAGE);
								}
								useCachedPage = true;
								try {
									Thread.sleep(TIMEOUT_WEBVIEW / 2);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								if (!pageFinished && handler != null)
								{
									// Set before the message is posted, so the error page's finish
									// sees it.
									timeoutReached = true;
									handler.sendEmptyMessage(OPEN_ERROR_PAGE);
								}
							}
							else
							{
								if (handler != null)
								{	
									timeoutReached = true;
									handler.sendEmptyMessage(OPEN_ERROR_PAGE);
								}
							}
						}
					}
				};
				
				// A new thread starts for every page start, and each one sleeps and checks
				// independently of the others.
				new Thread(r).start();
				
				// A code URL can also reach shouldOverrideUrlLoading. The
				// isInAuthorizationCodeCheck guard in startLogin keeps this to a single login.
				if (url.contains("?code="))
				{
					startLogin(url);
				}
				if (!url.contains("?code="))
				{
					Log.d("TAG", url);
				}
			
			}

			/**
			 * Returning true stops the web view from navigating to url. Tests are substring checks
			 * in a fixed order and the first match wins. A Button/ URL that matches none of the
			 * inner tests falls through to the chain below, which is how Button/BnidLogin/ reaches
			 * its branch.
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{				
				// URLs containing /password/ carry the typed password (see the BnidLogin branch),
				// so they are kept out of the log.
				if (MsaLib.getDebugMode() && !url.contains("/password/"))
				{
					Log.i("WEBVIEW", "redirect to: " + url);
				}
				
				boolean bOverrideUrl = false;
				
				// Sign-up opens in the external browser and this activity closes. The false return
				// is what the method hands back while the activity finishes.
				if (url.contains("https://www.id-service.example/v2/oauth2/signup")) {
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					rl.removeView(m_webView);
					finish();
					bOverrideUrl = false;
				
				} else if (url.contains("DataCache/")) {
					String[] requests = url.split("msa://DataCache/");
					
					processMsaCache(view, requests);
					
					bOverrideUrl = true;
				} 
				else
				{
					if (url.contains("Button/"))
					{
						// On the register page, leaving means sending an empty email, and
						// sendEmail finishes the activity once the update returns. Elsewhere the
						// activity closes at once.
						if (url.contains("Exit") || url.contains("NewProfile/Later"))
						{
							if(lastUrl.contains("#page=register"))
							{
								showLoading();
								sendEmail("", true, null);
							}
							else
							{
								finish();
							}
							
							return true;
						}
						else if(url.contains("Reload"))
						{
							if (handler != null)
							{
								// The cache is cleared before the reload so the page is fetched
								// again rather than served from the cache. Nothing happens before
								// the first onCreate has created the handler.
								m_webView.clearCache(true);
								Log.w("MSA", "CLEAR CACHE");
								handler.sendEmptyMessage(MsaMainActivity.RELOAD_PAGE);
							}
							return true;
						}
						else if(url.contains("LogOut"))
						{
							// Runs on the UI thread. Native code is told that logout is starting,
							// except in test-app debug mode, and the logout result is forwarded to
							// JNI.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (!MsaLib.isTestAppDebugEnabled())
									{
										MsaJniInterface.nativeCallbackStartLogout();
									}
									showLoading();
									MsaLib.logout(true, new MsaCallback<Boolean>() {
										@Override
										public void execAsync(Boolean r)
										{
											MsaJniInterface.callbackLogout(r);
										}
									});
								}
							});
							
							return true;
						}
						else if(url.contains("ChangePassword"))
						{
							launchChangePasswordPage();
							return true;
						}
						else if(url.contains("BeforeChangeNickname/"))
						{
							prepareChangeNickname();
							return true;
						}
						else if(url.contains("ChangeNickname/"))
						{
							// The nickname is everything after ChangeNickname/ with every slash
							// removed, not URL-decoded. Example: ".../ChangeNickname/Bob/" gives
							// "Bob".
							int startIndex = url.indexOf("ChangeNickname/") + "ChangeNickname/".length();
							String nickname = url.substring(startIndex).replace("/", "");
							
							MsaProfileManager.getInstance().changeNickname(nickname);
							// Pushes the changed nickname to the server copy of the profile.
							MsaProfileManager.getInstance().syncMyProfile(false, true, null);
							
							return true;
						}
						else if(url.contains("ImportFacebook"))
						{
							// The -1 start value lets the first click through.
							if (lastFacebookImportTime != -1 && (System.currentTimeMillis() - lastFacebookImportTime) < FB_IMPORT_DELAY)
							{
								return true;
							}	
							
							lastFacebookImportTime = System.currentTimeMillis();
							
							// When the native call returns false, the page is flagged for relaunch
							// and this activity closes.
							if(!MsaJniInterface.getFacebookFriends())
							{
								MsaLib.shouldRelaunchPage = true;
								finish();
							}
							
							return true;
						}
						else if(url.contains("InviteFacebook"))
						{
							MsaJniInterface.startInviteFacebookFriends();
							finish();
							return true;
						}
						else if(url.contains("AddFriend"))
						{
							MsaJniInterface.callbackFriendsListUpdated();
							
							return true;
						}		
						else if (url.contains("AutoGenerate"))
						{
							showLoading();
							// The nickname hint is the rest of the URL after NICKNAME/. Loading is
							// shown here; this branch does not hide it.
							MsaProfileManager.getInstance().autogenerateNickname(url.substring(url.indexOf("NICKNAME/") + "NICKNAME/".length()));
							
							return true;
						}
						else if (url.contains("NewProfile/NICKNAME/"))
						{
							// Registration needs a network. Returning false when offline hands the
							// URL back to the web view to load as it is.
							ConnectivityManager cm = (ConnectivityManager) MsaMainActivity.this.getSystemService(CONNECTIVITY_SERVICE);
							if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
							{
								// The URL is decoded first, so the nickname and avatar segments
								// that startRegister cuts out are plain text.
								startRegister(Uri.decode(url));
								return true;
							}
							return false;
						}
					}
					
					// finishActivity is fixed from lastUrl at click time. When it is false, the
					// callback reloads whatever lastUrl holds when the email update completes.
					if (url.contains("//Register/"))
					{
						ConnectivityManager cm = (ConnectivityManager) MsaMainActivity.this.getSystemService(CONNECTIVITY_SERVICE);
						if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
						{
							final boolean finishActivity = lastUrl.contains("#page=register");
							final MsaCallback<Boolean> emailCallback = new MsaCallback<Boolean> () {
								@Override
								public void execAsync(Boolean r)
								{
									if (!finishActivity)
										m_webView.loadUrl(lastUrl);
								}
							};
							// The email is the raw remainder after "email/", not URL-decoded.
							String email = url.substring(url.indexOf("email/") + "email/".length());
							sendEmail(email, finishActivity, emailCallback);
							bOverrideUrl = true;
						}
					}
					else if (url.contains("?code="))
					{
						startLogin(url);
						bOverrideUrl = true;
					}
					else if (url.contains("/ResendEmail/"))
					{
						String emailAdress = url.substring(url.indexOf("email/") + "email/".length());
						
						// Loading is hidden when the request returns. The activity closes only
						// when the result is non-null and the URL asked for close/true.
						showLoading();
						//Send request
						MsaProfileManager.getInstance().resendEmail(emailAdress, new MsaCallback<List<MsaProfile>>() {
							
							@Override
							public void execAsync(List<MsaProfile> r) {
								hideLoading();
								if(r != null && url.contains("close/true"))
								{
									finish();
								}
							}
						});
						
						bOverrideUrl = true;
					}else if(url.contains("/GetProfiles"))
					{
						String profiles = MsaProfileManager.getInstance().getBaseUrlAvatars() + ",";
						
						StringBuffer sbContent = new StringBuffer();
						sbContent.append("json={'baseUrl':'");
						sbContent.append(escapeJs(String.valueOf(MsaProfileManager.getInstance().getBaseUrlAvatars())));
						sbContent.append("','profiles':[");
						
						// With no local profiles the list is left empty and the page still gets a
						// valid object.
						if(MsaProfileManager.getInstance().getLocalProfiles() != null)
						{
							boolean first = true;
							for(MsaProfile p : MsaProfileManager.getInstance().getLocalProfiles())
							{
								if (!first)
								{
									// A comma goes before every entry except the first.
									sbContent.append(",");
								}
								first = false;
								
								sbContent.append("{'n':'"); 
								sbContent.append(escapeJs(p.getNickname())); 
								sbContent.append("','avt':'"); 
								sbContent.append(escapeJs(String.valueOf(p.getAvatar()))); 
								sbContent.append("','pid':"); 
								sbContent.append(p.getIdentifier()); 
								sbContent.append("}");
							}
						}
						
						sbContent.append("]}");
						
						if (profiles.length() > 0)
						{
							profiles = profiles.substring(0, profiles.length()-1);
						}
						
						m_webView.loadUrl("javascript:setProfiles(\""+escapeJs(sbContent.toString())+"\")");
						bOverrideUrl = true;
					}
					else if(url.contains("/SetProfile/"))
					{
						// "login" opens the OAuth login page in the main view. Any other text is
						// compared with every local profile nickname, and each match is handled;
						// the loop does not stop at the first one.
						String nickname = url.substring(url.indexOf("SetProfile/") + "SetProfile/".length());
						if (nickname.equals("login"))
						{
							m_browserLink = "https://www.id-service.example/v2/oauth2/auth?redirect_uri=http%3A%2F%2Fwww.game-portal.example/terms&client_id=CLIENT_ID_PLACEHOLDER&scope=GbGroupAll";
							m_webView.loadUrl(m_browserLink);
						}
						else {
							for(final MsaProfile p : MsaProfileManager.getInstance().getLocalProfiles())
							{
								if(nickname.equals(p.getNickname()))
								{
									if(p.isBNID())
									{
										// The chosen identifier is set on my profile only for this
										// sync. The callback sets it back to 0 first thing.
										MsaMyProfile selectedProfile = MsaProfileManager.getInstance().getMyProfile();
										selectedProfile.setIdentifier(p.getIdentifier());
										
										MsaProfileManager.getInstance().syncMyProfile(false, false, new MsaCallback<List<String>>() {
											
											@Override
											public void execAsync(List<String> r) {
												MsaProfileManager.getInstance().getMyProfile().setIdentifier(0);
												
												if (r != null && r.size() > 0)
												{ 
													// The first returned string fills the login page.
													// When nothing comes back, the page opens with an
													// empty value.
													setBNIDLoginLink(r.get(0));
												}
												else
												{
													setBNIDLoginLink("");
												}
												
												// lastUrl is updated before the load, so the back
												// key and offline logic treat the login page as
												// current. The load itself goes to the UI thread
												// because WebView calls must run there.
												lastUrl = m_browserLink;
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														m_webView.loadUrl(m_browserLink);
													}
												});
											}
										});
									}
									else
									{
										showLoading();
										MsaProfileManager.getInstance().setMyProfile(p, new MsaCallback<Boolean>() {
											
											@Override
											public void execAsync(Boolean r) {									
												MsaLib.loadAllData(true, new MsaCallback<Boolean>() {
													
													@Override
													public void execAsync(Boolean r) {
														// Without a login callback, only finish runs.
														if(callbackLogin != null)
														{
															hideLoading();
															
															try {
																Thread.sleep(500);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
															
															callbackLogin.execAsync(r);
															callbackLoginCalled = true;
															
														}
														finish();
													}
												});
												
												
											}
										});
									}
								}
							
							}
						}
						
						bOverrideUrl = true;
					}
					else if(url.contains("/RemoveProfile/"))
					{
						// The nickname is the raw remainder of the URL. The page is reloaded so
						// its list reflects the removal.
						String nickname = url.substring(url.indexOf("/RemoveProfile/") +"/RemoveProfile/".length());
						MsaProfileManager.getInstance().removeProfile(nickname);
						m_webView.reload();
					
						bOverrideUrl = true;
					}
					else if(url.contains("Button/BnidLogin/"))
					{
						String email = "";
						String password = "";
						MsaMainActivity.backButtonDisabled = true;					
						showLoading();
						
						try {
							email = URLDecoder.decode(url.substring(url.indexOf("email/") + "email/".length(), url.indexOf("/password")), "UTF-8");
							password = URLDecoder.decode(url.substring(url.indexOf("/password/") + "/password/".length()), "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						
						MsaProfileManager.getInstance().loginUsingMyBnidProfile(email, password, new MsaCallback<List<MsaProfile>>() {
							@Override
							public void execAsync(List<MsaProfile> r)
							{
								if (r == null)
								{
									MsaMainActivity.backButtonDisabled = false;
									if(callbackLogin != null)
									{
										callbackLogin.execAsync(false);
									}
								}
								else
								{
									MsaMyProfile profile = (MsaMyProfile) r.get(0);
									
									// The first-login flag is cleared on the profile held by
									// MsaLib before native code is told, so the notice is sent
									// once.
									if (profile.getFirstBNIDLogin())
									{
										MsaLib.getMyProfile().setFirstBNIDLogin(false);
										MsaJniInterface.callbackFirstLogin();
									}
									
									
									MsaLib.loadAllData(true, new MsaCallback<Boolean>() {
										@Override
										public void execAsync(Boolean r)
										{
											hideLoading();
											// Keeps the next first onPageFinished from
											// re-attaching the web view.
											m_bLoadUrlOnly = true;
											backButtonDisabled = false;
											if(callbackLogin != null)
											{
												callbackLogin.execAsync(true);
											}
										}
									});
								}
								// Set on both the failure and the success path, so onDestroy does
								// not send a second result.
								callbackLoginCalled = true;
							}
						});
						bOverrideUrl = true;
					}
					else if(url.contains("OfflinePage/OK"))
					{
						// The choose-account link is rebuilt with a null callback, which leaves
						// callbackLogin as it is. When online, the page is loaded, native code is
						// asked to show the register page 4 s later from a background thread, and
						// the activity closes.
						setChooseAccountLink(null);
						
						ConnectivityManager cm = (ConnectivityManager) MsaLib.getContext().getSystemService(CONNECTIVITY_SERVICE);
						if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
							rl.removeView(btnExit);
							m_webView.loadUrl(m_browserLink);
						
							Runnable r = new Runnable() {
								
								@Override
								public void run() {
									try {
										Thread.sleep(4000);
									} catch (InterruptedException e) {
										e.printStackTrace();
										}
									MsaJniInterface.displayRegisterPage();
								}
							};
							new Thread(r).start();
							callbackLoginCalled = true;
							finish();
						}
						else
						{
							// Offline: a spinner is shown for 2 s and then removed, and the
							// current page stays as it is.
							final ProgressBar progressCheckConnectivity;
							progressCheckConnectivity = new ProgressBar(rl.getContext());
							RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);		     
							progressCheckConnectivity.setLayoutParams(rlParams);
							rl.addView(progressCheckConnectivity);
							Runnable r = new Runnable() {
								
								@Override
								public void run() {
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
										}
									((Activity)MsaLib.getContext()).runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											rl.removeView(progressCheckConnectivity);									
										}
									});
									
									
								}
							};
							new Thread(r).start();
						}
						bOverrideUrl = true;
					}else if(url.contains("OfflinePage/Cancel"))
					{
						finish();
						bOverrideUrl = true;
					}
					else if(url.contains("/LayoutDone"))
					{
						// The page reports that its layout is ready, and only then is the web view
						// made visible.
						m_webView.setVisibility(View.VISIBLE);
					
						bOverrideUrl = true;
					}
					else if(url.contains("/SupportLink/"))
					{
						// Everything after /SupportLink/ is opened as is in the external browser.
						String browserUrl = url.substring(url.indexOf("/SupportLink/") + "/SupportLink/".length());
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
						startActivity(browserIntent);
					
						bOverrideUrl = true;
					}
					else if (url.contains("/HideKeyboard"))
					{
						hideSoftKeyboard(MsaMainActivity.this);
					
						bOverrideUrl = true;
					}			
					else if (url.contains("/setTimeout/"))
					{
						// Expected form .../setTimeout/id/<id>/time/<ms>, parsed in the
						// initializer on the calling thread, so a non-numeric time throws from
						// here. Example: "/setTimeout/id/t1/time/500" calls onTimeout("t1") after
						// 500 ms.
						Runnable r = new Runnable()
						{
							int timeout;
							String id;
							
							{
								timeout = Integer.parseInt(url.substring(url.indexOf("/time/") + "/time/".length()));
								id = url.substring(url.indexOf("/id/") + "/id/".length(), url.indexOf("/time"));
							}
							
							@Override
							public void run() {
								try {
									Thread.sleep(timeout);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								m_webView.loadUrl("javascript:onTimeout(\"" + escapeJs(id) + "\")");
							}
						};
						
						new Thread(r).start();
					
						bOverrideUrl = true;
					}
				}
				
				// False for URLs no branch claimed, so the web view navigates to them normally.
				return bOverrideUrl;
			}
	
		    @Override
		    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		        handler.proceed("HTTP_AUTH_USER_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
		    }
	
			/**
			 * The first finish of this instance attaches m_webView to rl. The view is static and
			 * may still sit in an earlier instance's layout, so it is detached from any parent
			 * first. When m_bLoadUrlOnly is set, attachment is skipped once instead.
			 */
			@Override
			public void onPageFinished(WebView view, String urlLoaded) 
			{
				if(!webviewAdded)
				{
					if (m_bLoadUrlOnly)
					{
						m_bLoadUrlOnly = false;
					}
					else
					{
						try
			            {
			            	RelativeLayout v = (RelativeLayout) m_webView.getParent();
			            	if (v != null)
			            	{
			            		v.removeView(m_webView);
			            	}
			            } catch (Exception e)
			            {            
			            }
			            rl.removeView(m_webView);
			            rl.addView(m_webView);
					}

					backButtonDisabled = false;
					
					// When the silent login check fails, the calling thread pauses 1.2 s and then
					// forces a redraw.
					if (!MsaLib.checkLoginSilent())
					{
						try {
							Thread.sleep(1200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						m_webView.invalidate();
					}
					webviewAdded = true;
				}

				pageFinished = true;
				
				// For pages under GWT_CLIENT_ADDRESS, the spinner is left in place here.
				if(!urlLoaded.contains(MsaLib.GWT_CLIENT_ADDRESS))
				{
					rl.removeView(progress);
				}
				
				// The language comes from the default locale, but Portuguese outside Brazil falls
				// back to English. Example: pt_PT gives "en", pt_BR gives "pt". Online, the page
				// gets the timeout text or the unexpected-error text; offline, it gets the offline
				// text.
				if (urlLoaded.contains("error.html"))
				{
					ConnectivityManager cm = (ConnectivityManager) MsaLib.getContext().getSystemService(CONNECTIVITY_SERVICE);
					String lang = Locale.getDefault().getLanguage();
					
					if (lang.toUpperCase().contains("PT")
							&& !Locale.getDefault().getCountry().toUpperCase().contains("BR"))
					{
						lang = "en";
					}
					
					if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
						if (timeoutReached)
						{
							m_webView.loadUrl("javascript:setLanguageOnline(\""+ lang +"\")");
							timeoutReached = false;
						}
						else
						{
							m_webView.loadUrl("javascript:setLanguageUnexpectedError(\""+ lang +"\")");
						}
					}
					else
					{
						m_webView.loadUrl("javascript:setLanguageOffline(\""+ lang +"\")");
					}
				}
				// Same language rule as for error.html.
				if (urlLoaded.contains("check_connection.html"))
				{
					String lang = Locale.getDefault().getLanguage();
					
					if (lang.toUpperCase().contains("PT")
							&& !Locale.getDefault().getCountry().toUpperCase().contains("BR"))
					{
						lang = "en";
					}
					
					m_webView.loadUrl("javascript:setLanguage(\""+ lang +"\")");
				}
				
				// The close button is shown once per display, for pages outside the client address
				// except the privacy page. btnExit draws the icon, and the larger transparent
				// btnExitExpanded on top of it takes the clicks (see setBtnExitPosition).
				if (!bButtonExitDisplayed && !urlLoaded.contains(MsaLib.GWT_CLIENT_ADDRESS) && (!urlLoaded.contains("http://www.game-portal.example/m/company/privacy")))
				{				
					// Both buttons are created once per activity instance and reused on later page
					// finishes.
					if (btnExit == null)
					{
						btnExit = new Button(rl.getContext());
						InputStream is = null;
						try {
							is = rl.getContext().getResources().getAssets().open("generic/html/close_button_idle.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
						Bitmap img = BitmapFactory.decodeStream(is);
						try {
							if (is != null) is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						BitmapDrawable bmp = new BitmapDrawable(img);
						
						DisplayMetrics metrics = new DisplayMetrics(); 
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// The icon bounds are scaled by density. Example: density 2 gives (30, 30,
						// 120, 120).
						bmp.setBounds((int)(15 * metrics.density), (int)(15 * metrics.density), (int)(60 * metrics.density), (int)(60 * metrics.density));
						
						btnExit.setBackgroundDrawable(bmp);
						
						btnExitExpanded = new Button(rl.getContext());
					}
					

					// The listener is set again on every display. A click detaches the icon and
					// the web view and closes the activity.
					btnExitExpanded.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							rl.removeView(btnExit);
							rl.removeView(m_webView);
							
							bButtonExitDisplayed = false;
							finish();
						}
					});

					
					//set position of the button
					setBtnExitPosition();
					
					// Remove-then-add keeps addView from throwing and moves each button to the
					// top. The hit area goes first and the icon goes last.
					rl.removeView(btnExitExpanded);
					rl.addView(btnExitExpanded);
					
					rl.removeView(btnExit);
					rl.addView(btnExit);		
			        
					bButtonExitDisplayed = true; 
				}
			}		
	
			/**
			 * When cache.html fails, the cache is cleared and the page reloaded. Any other failure
			 * empties m_browserLink, so a later onCreate reuses the view, and shows
			 * check_connection.html on the profiles and login pages or error.html elsewhere.
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				if (MsaLib.getDebugMode())
				{
					Log.i("MSA ERROR", "code:" + errorCode + ", decription:" + description + ", failingUrl:" + failingUrl);
				}
				if (failingUrl.contains("cache.html"))
				{
					m_webView.clearCache(true);
					Log.w("MSA", "CLEAR CACHE");
					m_webView.reload();
				}
				else
				{
					m_browserLink = "";
					if (lastUrl.contains("page=profiles") ||  lastUrl.contains("page=login"))
					{
						m_webView.loadUrl("file:///android_asset/generic/html/check_connection.html");
					}
					else
					{
						m_webView.loadUrl("file:///android_asset/generic/html/error.html");
					}
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onLoadResource(WebView view, String resource)
			{
				// Every resource request is logged, whatever the debug mode.
				Log.i("MSA","onLoadResource " + resource);
			}
		}
	 
	 
	 /**
	  * The subclass requests focus on touch-down, so the page's input fields can get the keyboard.
	  * Long clicks are consumed, which suppresses the default long-press behaviour. Settings:
	  * JavaScript on, an app cache of 1024*1024*20 = 20,971,520 bytes in the private msa_cache
	  * directory, and file access allowed for the local asset pages.
	  */
	 private WebView createWebView()
	 {
		WebView webView = new WebView(MsaMainActivity.this) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
	            // The check is on the static main view, not on this view; while it is null, only
	            // the default handling runs.
	            if (m_webView == null)
	            {
	                return super.onTouchEvent(event);
	            }
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    if (!hasFocus()) {
	                        requestFocus();
	                    }
	                    break;
	            }
	            return super.onTouchEvent(event);
	        }
	    };
	    webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
	    webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	    
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setAppCacheMaxSize(1024*1024*20);
	    final String path = getDir("msa_cache", MODE_PRIVATE).getAbsolutePath();
	    webSettings.setAppCachePath(path);
	    webSettings.setAllowFileAccess(true);
	    webSettings.setAppCacheEnabled(true);
	    return webView;
	 }
	 
	 /**
	  * Installs a new MSAWebViewClient bound to this activity instance. RESET_CONTEXT calls it
	  * again to re-bind. A failure is logged only in debug mode.
	  */
	 private void setWebViewClient()
	 {
			try {
				m_webView.setWebViewClient(new MSAWebViewClient());
			} catch (Exception e) {
				if (MsaLib.getDebugMode())
				{
					Log.i("OFFLINE", "webView url");
				}
			}
	 }
	 
	 /**
	  * Each onCreate replaces the previous static handler. When MsaLib.bUseWebview is false, only
	  * three messages are handled, forwarded to JNI or the log. Otherwise every message needs
	  * m_webView and its settings, and is dropped silently without them.
	  */
	 private void createHandler()
	 {
			MsaMainActivity.handler = new Handler() 
			{
				public void handleMessage(Message msg) 
				{
					if (!MsaLib.bUseWebview)
					{
						if (msg.what == SEND_REGISTER_ERROR)
						{
							if (MsaLib.getDebugMode())
							{
								Log.i("Register", "Error: " + MsaMainActivity.javascriptMessage);
							}
						}
						else if (msg.what == SET_NICKNAME)
						{
							MsaJniInterface.callbackAutogenerate(MsaMainActivity.javascriptMessage);
						}
						else if (msg.what == SET_NICKNAME_AVAILABILITY)
						{
							if (MsaLib.getDebugMode())
							{
								Log.i("Autogenerate", "Error: " + MsaMainActivity.javascriptMessage);
							}
						}
					}
					else
					{						
						try
						{
							if (m_webView == null)
								return;
							if (m_webView.getSettings() == null)
								return;
						}
						catch( NullPointerException e ) 
						{ 
							return;
						} 
						switch (msg.what) {
							case SEND_REGISTER_ERROR:
								m_webView.loadUrl("javascript:setNicknameError(\""+ escapeJs(MsaMainActivity.javascriptMessage) +"\")");
								break;

							case SEND_EMAIL_CHANGE_ERROR:
								m_webView.loadUrl("javascript:onEmailChangeError(\""+ escapeJs(MsaMainActivity.javascriptMessage) +"\")");
								break;
		
							case REFRESH_HOME_PAGE:
								m_webView.loadUrl("javascript:refreshHomePage()");
								break;
								
							case SEND_FACEBOOK_IMPORT_RESULT:
								m_webView.loadUrl("javascript:facebookImportResult(\""+ escapeJs(MsaMainActivity.javascriptMessage) +"\")");
								break;
							
							case SHOW_LOADING:
								m_webView.loadUrl("javascript:showLoading()");
								break;
		
							case HIDE_LOADING: 
								m_webView.loadUrl("javascript:hideLoading()");
								break;
								
							case SET_ONLINE_TRUE:
								// Back online: the cache mode returns to the default before the
								// page is told.
								m_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
								m_webView.loadUrl("javascript:setOnline(true)");
								break;
							case SET_ONLINE_FALSE:
								// On the profiles or login pages, or with no profile (identifier
								// 0) while an activity is open, the local check page replaces the
								// content and m_browserLink is emptied. Otherwise the page
								// switches to cache-only mode.
								if (lastUrl.contains("#page=profiles") || lastUrl.contains("#page=login") || 
										(MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0 && m_WebviewsCounter > 0))
								{
									m_browserLink = "";
									m_webView.loadUrl("file:///android_asset/generic/html/check_connection.html");
								}
								else
								{
									WebSettings settings = m_webView.getSettings();
									settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
									m_webView.loadUrl("javascript:setOnline(false)");
								}
								break;
							case SEND_NICKNAME_CHANGE_ERROR:
								m_webView.loadUrl("javascript:onNicknameChangeError(\""+ escapeJs(MsaMainActivity.javascriptMessage) +"\")");
								break;
								
							// The watchdog posts this right after SET_CACHE_MODE, so the reload
							// reads from the cache.
							case RELOAD_PAGE:
								m_webView.reload();
								break;
								
							case OPEN_ERROR_PAGE:
								m_webView.loadUrl("file:///android_asset/generic/html/error.html");
								break;
								
							case SET_CACHE_MODE:
								m_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
								break;
								

							case SET_NICKNAME:
								m_webView.loadUrl("javascript:setNickname(\""+ escapeJs(MsaMainActivity.javascriptMessage) +"\")");
								break;
								
							case SEND_EMAIL_ERROR:
									m_webView.loadUrl("javascript:onRegisterError(\""+ escapeJs(MsaMainActivity.javascriptMessage) +"\")");
								break;
								
							case SET_LOGIN_ERROR:
									m_webView.loadUrl("javascript:setBnidLoginError(\""+ escapeJs(MsaMainActivity.javascriptMessage) +"\")");
								break;
								
							case SET_NICKNAME_AVAILABILITY:
								m_webView.loadUrl("javascript:setNicknameError(\""+ escapeJs(MsaMainActivity.nicknameAvailability) +"\")");
								break;
							case FINISH_ACTIVITY:
								hideLoading();
								finish();
								break;
							case RESET_CONTEXT:
								setWebViewClient();
								break;
							// lastUrl is recorded so the watchdog and the back key see this page
							// as current.
							case LOAD_URL:
								m_webView.loadUrl(m_browserLink);
								lastUrl = m_browserLink;
								break;
						}
					}
				}
			};
	 }
	 
	 /**
	  * Each piece is tested for Get/, Set/ and Remove/ with separate ifs, so a piece containing
	  * more than one of them runs each matching command. Get answers the page through onGet(key,
	  * value), with an empty value for a missing key. Keys and data are URL-decoded as UTF-8.
	  */
	 private void processMsaCache(WebView view, String[] requests)
	 {
		 String req = "";
		 for (int i = 0; i < requests.length; i += 1)
		 {
			 req = requests[i];
			 if (req.contains("Get/"))
			 {
				 String key = "";
				 try {
					int indexP = req.indexOf("Get/") + "Get/".length(); 
					key = req.substring(indexP);
					key = java.net.URLDecoder.decode(key, "UTF-8");
				 } catch (UnsupportedEncodingException e)
				 {
					 e.printStackTrace();
				 }
				 
				 MsaClientCache cachedItem = MsaClientCacheManager.getInstance().getItem(key); 
				 
				 if (cachedItem == null)
				 {
					 view.loadUrl("javascript:onGet(\"" + escapeJs(key) + "\",\"\")");
				 }
				 else
				 {
					 String value = escapeJs(MsaClientCacheManager.getInstance().getItem(key).getValue());
					 
					 view.loadUrl("javascript:onGet(\"" + escapeJs(key) + "\",\"" + value + "\")");
				 }
			 }
			 if (req.contains("Set/"))
			 {
				 String data = "";
				 try {
					int indexP = req.indexOf("Set/") + "Set/".length(); 
					data = req.substring(indexP);
					data = java.net.URLDecoder.decode(data, "UTF-8");
				 } catch (UnsupportedEncodingException e)
				 {
					 e.printStackTrace();
				 }
				 
				 String key = "", value = "";
				 // The data splits at the first '='. Example: "a%3Db%3Dc" decodes to "a=b=c",
				 // giving key "a" and value "b=c". Without an '=', indexOf returns -1 and
				 // substring throws.
				 int pos = data.indexOf('=');
				 key = data.substring(0, pos);
				 value = data.substring(pos + 1);
				 
				 MsaClientCacheManager.getInstance().setItem(key, value);
			 }
			 if (req.contains("Remove/"))
			 {
				 String key = "";
				 try {
					int indexP = req.indexOf("Remove/") + "Remove/".length(); 
					key = req.substring(indexP);
					key = java.net.URLDecoder.decode(key, "UTF-8");
				 } catch (UnsupportedEncodingException e)
				 {
					 e.printStackTrace();
				 }
				 
				 MsaClientCacheManager.getInstance().removeItem(key);
			 }
		 }
	 }
	 
	private static String escapeJs(String s)
	{
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (Character.isLetterOrDigit(c) || " .,-_:/@=+*!~?#&;".indexOf(c) >= 0)
			{
				sb.append(c);
			}
			else
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * The icon is a 30 dp square, 15 dp from the right and top edges. The hit area is a 60 dp
	 * square flush with the top-right corner. Example at density 2 and width 1080: icon 60x60 at
	 * left 990, top 30; hit area 120x120 at left 960, top 0. Both buttons must already exist.
	 */
	public void setBtnExitPosition()
	{
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;

		int dimens = (int)(30 * metrics.density);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
 			   LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		         
		params.height = dimens;
		params.width = dimens;
		params.leftMargin = screenWidth - dimens - (int)(15 * metrics.density);
		params.topMargin = (int)(15 * metrics.density);
		btnExit.setLayoutParams(params);

		RelativeLayout.LayoutParams paramsExpanded = new RelativeLayout.LayoutParams(
 			   LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		         
		paramsExpanded.height = dimens * 2;
		paramsExpanded.width = dimens * 2;
		paramsExpanded.leftMargin = screenWidth - dimens - (int)(30 * metrics.density);
		paramsExpanded.topMargin = (int)(0 * metrics.density);
		btnExitExpanded.setLayoutParams(paramsExpanded);
		btnExitExpanded.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	}
	 
	/**
	 * Runs on a new thread. It takes the code query parameter and logs in with it. Failure logs
	 * out and reports false. Success clears the first-login flag, loads all data, sets
	 * m_bLoadUrlOnly and reports true.
	 */
	private void startLogin(final String url)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				// The guard is cleared only in the branches where callbackLogin is non-null.
				if (!isInAuthorizationCodeCheck)
				{
					isInAuthorizationCodeCheck = true;
					
					String authorizationCode = Uri.parse(url).getQueryParameter("code");
					if (MsaLib.getDebugMode())
					{
						Log.i("BNID OnPageStarted", "authorization_code received");
					}
					
					MsaProfileManager.getInstance().loginUsingMyBnidProfile(authorizationCode, new MsaCallback<List<MsaProfile>>() {
						@Override
						public void execAsync(List<MsaProfile> r) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
								}
							});
							
							if (r == null)
							{
									MsaLib.logout(true, null);
		
									if(callbackLogin != null)
									{
										callbackLogin.execAsync(false);
										isInAuthorizationCodeCheck = false;
									}
							}
							else
							{
								MsaMyProfile profile = (MsaMyProfile) r.get(0);
								
								if (profile.getFirstBNIDLogin())
								{
									MsaLib.getMyProfile().setFirstBNIDLogin(false);
									MsaJniInterface.callbackFirstLogin();
								}
								
								MsaLib.loadAllData(true, new MsaCallback<Boolean>() {
									@Override
									public void execAsync(Boolean r)
									{
										m_bLoadUrlOnly = true;
										if(callbackLogin != null)
										{
											callbackLogin.execAsync(true);
											isInAuthorizationCodeCheck = false;
										}
									}
								});
							}
								
							// Set on both outcomes, so onDestroy sends no fallback result.
							callbackLoginCalled = true;
						}
					});
				}
			}
		};
		
		new Thread(r).start();
	}
	
	/**
	 * Expected form .../NICKNAME/<nick>/BNID/<true|false>/AVATAR/<avatar>. Example:
	 * "NICKNAME/Bob/BNID/true/AVATAR/7" gives "Bob", true and "7"; the -1 drops the slash before
	 * BNID/. A temporary profile is created; after the data loads, the activity either closes or
	 * loads the register link, depending on the BNID flag.
	 */
	private void startRegister(String url)
	{
		showLoading();
		
		String nickname = url.substring(url.indexOf("NICKNAME/") + "NICKNAME/".length(), url.indexOf("BNID/") - 1);
		boolean bOpenProtectMyProfilePage = url.substring(url.indexOf("BNID/") + "BNID/".length(), url.indexOf("/AVATAR")).compareTo("true") == 0;
		
		final String avatar = url.substring(url.indexOf("AVATAR/") + "AVATAR/".length());
		backButtonDisabled = true;
		
		final boolean bOpenPPPage = bOpenProtectMyProfilePage;
		
		MsaProfileManager.getInstance().createMyTemporaryProfile(nickname, avatar, new MsaCallback<List<MsaProfile>>()
		{
			@Override
			public void execAsync(List<MsaProfile> r) 
			{
				if (r == null) 
				{
					if(callbackLogin != null)
					{
						callbackLogin.execAsync(false);
					}
					hideLoading();
					callbackLoginCalled = true;
				} 
				else 
				{
					if (!bOpenPPPage)
					{
						MsaLib.loadAllData(true, new MsaCallback<Boolean>() 
						{
						@Override
						public void execAsync(Boolean r) {
								
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Detaching the view goes to the UI thread. The callback,
									// hideLoading and finish run on the calling thread.
									rl.removeView(m_webView);								
								}
							});
								
								if (callbackLogin != null)
								{
									callbackLogin.execAsync(true);
								}
								
								callbackLoginCalled = true;
								
								hideLoading();
								finish();
							}
						});
					}
					else
					{
						MsaLib.loadAllData(true, new MsaCallback<Boolean>() 
						{
							@Override
							public void execAsync(Boolean r)
							{
								// The register link is rebuilt from connectivity and the current
								// language before the load.
								setRegisterLink();
								hideLoading();
								lastUrl = m_browserLink;
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										m_webView.loadUrl(m_browserLink);
										backButtonDisabled = false;
									}
								});
							}
						});
					}
				}
			}
		});
	}

	/**
	 * The login callback is always given true, whatever the update result r is.
	 * callbackLoginCalled is then set, loading is hidden, the optional callback runs, and the
	 * activity closes when asked. The Exit button and the back key on the register page pass an
	 * empty email.
	 */
	private void sendEmail(String email, final boolean finishActivity, final MsaCallback<Boolean> callback)
	{
		showLoading();
		
		MsaProfileManager.getInstance().updatePlayerEmail(email, new MsaCallback<Boolean>() {
			@Override
			public void execAsync(Boolean r)
			{
				if(callbackLogin != null)
				{
					callbackLogin.execAsync(true);
				}
				callbackLoginCalled = true;
				
				hideLoading();
				
				if (callback != null)
				{
					callback.execAsync(true);
				}
				
				if (finishActivity)
				{
					finish();
				}
			}
		});
	}

	/**
	 * A registered BNID account without a stored authorization code must first log in through a
	 * separate web view. The code from that redirect is stored, and the page's
	 * changeNicknameCallback then runs. Any other account runs the callback at once.
	 */
	private void prepareChangeNickname()
	{
		// Ask for a fresh authorization code through the login page before changing the nickname
		if (!MsaProfileManager.getInstance().getMyProfile().getHasAuthorizationCode()
				&& MsaProfileManager.getInstance().getMyProfile().getAccountType() == MsaMyProfile.RegisteredBnidAccount)
		{
			showLoading();
			
			if (m_bnidLoginWebView == null)
			{
				m_bnidLoginWebView = createWebView();
			}
			
			m_bnidLoginWebView.setVisibility(View.VISIBLE);
			m_bnidLoginWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
					handler.proceed("HTTP_AUTH_USER_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.d("LOGOUT", "startPage: " + url);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean bOverrideUrl = false;
					
					if (url.contains("https://www.id-service.example/v2/oauth2/signup"))
					{
						// the signup page opens in the login view itself, which stays the one on screen
						m_bnidLoginWebView.setWebChromeClient(new WebChromeClient());
					}
					else if (url.contains("?code="))
					{
						// The login view and both buttons are detached. Returning true stops the
						// redirect page from loading.
						rl.removeView(m_bnidLoginWebView);
						rl.removeView(btnExit);
						rl.removeView(btnExitExpanded);
						hideLoading();
						
						String authorizationCode = Uri.parse(url).getQueryParameter("code");
						MsaProfileManager.getInstance().changeAuthorizationCode(authorizationCode);
						m_webView.loadUrl("javascript:window.changeNicknameCallback()");
						bOverrideUrl = true;
					}
					
					return bOverrideUrl;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					// Builds the same buttons as the main client. Here a click only detaches the
					// login view and the icon, and hides loading; the activity stays open.
					if (btnExit == null)
					{
						btnExit = new Button(rl.getContext());
						InputStream is = null;
						try {
							is = rl.getContext().getResources().getAssets().open("generic/html/close_button_idle.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
						Bitmap img = BitmapFactory.decodeStream(is);
						try {
							if (is != null) is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						BitmapDrawable bmp = new BitmapDrawable(img);
						
						DisplayMetrics metrics = new DisplayMetrics(); 
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						bmp.setBounds((int)(15 * metrics.density), (int)(15 * metrics.density), (int)(60 * metrics.density), (int)(60 * metrics.density));
						
						btnExit.setBackgroundDrawable(bmp);
						
						btnExitExpanded = new Button(rl.getContext());
					}
					
					btnExitExpanded.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							rl.removeView(m_bnidLoginWebView);
							rl.removeView(btnExit);
							hideLoading();
						}
					});
					
					setBtnExitPosition();
					// Marks the buttons as shown, so the main client does not add them again until
					// the flag is reset.
					bButtonExitDisplayed = true;
					
					rl.removeView(btnExitExpanded);
					rl.addView(btnExitExpanded);
					
					rl.removeView(btnExit);
					rl.addView(btnExit);
				}
			});
			
			// The page is loaded and the view then re-attached, which puts it above the main web
			// view.
			m_bnidLoginWebView.loadUrl("https://www.id-service.example/v2/oauth2/auth?redirect_uri=http%3A%2F%2Fwww.game-portal.example/terms&client_id=CLIENT_ID_PLACEHOLDER&scope=GbGroupAll");
			rl.removeView(m_bnidLoginWebView);
			rl.addView(m_bnidLoginWebView);
		}
		else
		{
			m_webView.loadUrl("javascript:window.changeNicknameCallback()");
		}
	}
	
	/**
	 * With a non-empty m_browserLink, a new main web view is built, its cache mode is set from
	 * connectivity, a spinner is added, and the link is loaded with online and debug parameters
	 * for client pages. With an empty link, the existing view is re-attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
	    	
	   	 // The soft keyboard stays hidden when the activity opens.
	   	 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
		backButtonDisabled = false;
		
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		rl = new RelativeLayout(this);
		
		setContentView(rl);
		rl.setBackgroundColor(android.graphics.Color.WHITE);
		
		if (m_secondWebView == null)
		{
			m_secondWebView = createWebView();
		}
		
		m_secondWebView.setVisibility(View.GONE);
		m_secondWebView.setWebViewClient(new MsaSecondWebViewClient());
			
		if(m_browserLink.length() > 0)
		{		    
				// The previous static view is discarded, so this path always builds a new one.
				m_webView = null;
			    if (m_webView == null)
			    {
			    	m_webView = createWebView(); 
			    }
			   
			    setWebViewClient();
		
			    WebSettings webSettings;
				try
				{
			    	webSettings = m_webView.getSettings();
	
				    if (webSettings == null)
				    {
				    	m_webView = null;
				        m_webView = createWebView();
				        setWebViewClient();
		
				    	// set the settings of the web-view
				    	webSettings = m_webView.getSettings();
				    	m_webView.clearCache(true);
				    }
			    }
			    catch (NullPointerException e)
			    {
					m_webView = createWebView();
					setWebViewClient();
			    	webSettings = m_webView.getSettings();
			    } 
			   
				boolean online = false;
				
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
					online = true;
					useCachedPage = false;
					  // setConnectivity here uses a handler left by an earlier instance, if one
					  // exists, because createHandler runs only at the end of onCreate.
					  webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
					  
					  if (MsaMainActivity.handler != null){
					  	setConnectivity(true);
					  }
				} else {
				    // No connectivity
					online = false;
					useCachedPage = true;
					webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
					
					  if (MsaMainActivity.handler != null){
					  	setConnectivity(false);
					  }
				}
		
				m_webView.clearView();
				m_webView.setLayoutParams(webViewParams);		        
				webviewAdded = false;
				
				progress = new ProgressBar(rl.getContext(), null, android.R.attr.progressBarStyleInverse);
				RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				progress.setLayoutParams(rlParams);
				rl.addView(progress);
			    
				// Balanced by the decrement in onDestroy.
				m_WebviewsCounter += 1;
				
					// Example: online with debug off gives ";online=true;debug=false", appended
					// only to links under GWT_CLIENT_ADDRESS. Other links load unchanged.
					String params = (online) ? ";online=true" : ";online=false";
					params += (MsaLib.getDebugMode()) ? ";debug=true" : ";debug=false"; 
 					if(m_browserLink.contains(MsaLib.GWT_CLIENT_ADDRESS))
					{
						url = m_browserLink + params; 
				        webSettings.setAppCacheEnabled(true);
					}
					else
					{
						url = m_browserLink;
				        webSettings.setAppCacheEnabled(true);
					}					
		        
				if (MsaLib.getDebugMode())
			    {
			    	Log.i("MsaLib","webView.loadUrl("+url+")");
			    }

				// With the same URL already shown, the page reloads, and lastUrl is left as it
				// was.
				if (url.equals(m_webView.getUrl()))
				{
			    	m_webView.reload();
				}
				else
				{
			    	m_webView.loadUrl(url);
					lastUrl = url;
				}		        
		}
		else
		{
				// Requires m_webView from an earlier instance. Its client is re-bound to this
				// activity before the view is attached here.
				m_WebviewsCounter += 1;
	            setWebViewClient();
				rl.removeView(m_webView);
		        rl.addView(m_webView);
		}
		
		// Created last, after the load has started.
		createHandler();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The close buttons are repositioned for the new width, but only for pages outside the
		// client address and only once they exist.
		if(!m_browserLink.contains(MsaLib.GWT_CLIENT_ADDRESS) && btnExit != null)
		{
			setBtnExitPosition();
		}
		
		Handler h = m_webView.getHandler();
		if (h != null && h.hasMessages(1000))
		{
			m_webView.clearView();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	 
	@Override
	protected void onResume()
	{ 
		// Tells the page its connectivity each time the activity comes to the front.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			// Connection established
			setConnectivity(true);
		} else {
		    // No connectivity
			setConnectivity(false);
		}
		
	    super.onResume();
	}
	
	@Override
	 protected void onStart()
	 {
	     super.onStart();
     }
	
	@Override
    protected void onStop()
	{
        super.onStop();
    }
	 
	@Override
	protected void onDestroy()
	{
		// Views that were never attached are ignored.
		try
		{
			rl.removeView(m_webView);
			rl.removeView(btnExit);
			rl.removeView(btnExitExpanded);
		}
		catch (IllegalArgumentException e)
		{
			
		}
		
		// Set true so that the watchdog threads of this instance stop acting.
		pageFinished = true;
		
		m_lastWebviewCloseTime = System.currentTimeMillis();
		
		m_WebviewsCounter -= 1;
		
		// Native code is told only when the last open page closes, and only after MsaLib is
		// natively initialised.
		if (m_WebviewsCounter == 0)
		{
			if (MsaLib.nativeInitialized)
			{
				MsaJniInterface.callbackPageClosed();
			}
			else
			{
				Log.w("MSA", "page closed before initMsaLib, can not call callbackMethod");
			}
		}		
		
		bButtonExitDisplayed = false;
		m_bLoadUrlOnly = false;
		
		// send back the silent login status (success=true, fail=false)
		if (callbackLogin != null && callbackLoginCalled == false)
		{
			if (lastUrl.contains("page=register"))
			{
				callbackLogin.execAsync(true);
			}
			else
			{
				callbackLogin.execAsync(false);
			}
		}
		
		MsaJniInterface.m_bLoggingIn = false;
				
	    super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK && MsaMainActivity.backButtonDisabled)
		{
		     return true; //just prevents passing an event to parent or any listener
		}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// On the profiles and login pages, back is passed to the page's goBack. On the register
    	// page it behaves like the Exit button and sends an empty email, which finishes the
    	// activity. Anything else gets the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && MsaMainActivity.backButtonDisabled)
		{
		     return true; //just prevents passing an event to parent or any listener
		}
    	else if (keyCode == KeyEvent.KEYCODE_BACK && (lastUrl.contains("#page=profiles") || lastUrl.contains("#page=login")))
    	{
    		m_webView.loadUrl("javascript:goBack()");
    		return true;
    	}
    	else if(keyCode == KeyEvent.KEYCODE_BACK && lastUrl.contains("#page=register"))
    	{
    		showLoading();
    		sendEmail("", true, null);
    		return true;
    	}
    	
    	return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * Posts one of two messages. Before the first onCreate has created the handler, the call does
	 * nothing.
	 */
	public static void setConnectivity(boolean isConnected)
	{
        if (MsaMainActivity.handler != null)
        {
        	if (isConnected)
        	{
        		handler.sendEmptyMessage(SET_ONLINE_TRUE);
        	}
        	else
        	{
        		handler.sendEmptyMessage(SET_ONLINE_FALSE);
        	}
        }
	}
	
	/**
	 * True within 3000 ms of the last onDestroy, or while any page is open. Example: closed at
	 * t=10000, asked at t=12500, diff 2500, so true. Before any close, the diff is the whole
	 * current time value, so only the counter decides.
	 */
	public static boolean wasWebviewRecentlyClosed()
	{
		long diff = System.currentTimeMillis() - m_lastWebviewCloseTime;
		
		if (MsaLib.getDebugMode())
			Log.i("MSA", "DIFF = " + diff);
		
		return (System.currentTimeMillis() - m_lastWebviewCloseTime < 3000) || (m_WebviewsCounter > 0);
	}
	
	public static boolean isInWebview()
	{
		return m_WebviewsCounter > 0;
	}
	
	public static void hideSoftKeyboard(Activity activity)
	{
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * Online, the link is the OAuth login page; offline, it is the local error page. The callback
	 * is stored and marked as not yet answered.
	 */
	public static void setOauthSignInLink(MsaCallback<Boolean> callback)
	{
		ConnectivityManager cm = (ConnectivityManager) MsaLib.getContext().getSystemService(MsaMainActivity.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
	        m_browserLink = "https://www.id-service.example/v2/oauth2/auth" +
	        		"?redirect_uri=http%3A%2F%2F" +
	        		BNID_REDIRECT_PAGE + 
	        		"&client_id=CLIENT_ID_PLACEHOLDER&scope=GbGroupAll";
		} else {
			m_browserLink = "file:///android_asset/generic/html/error.html";
		} 		
		
		callbackLogin = callback;
		callbackLoginCalled = false;
	}
	
	public static void setUpsellLink(MsaCallback<Boolean> callback)
	{
		m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html#page=upsell";
		callbackLogin = callback;
		callbackLoginCalled = false;
	}
	
	/**
	 * callbackLogin is left untouched. Offline, the link is the local check page and no message is
	 * sent.
	 */
	public static void setRegisterLink()
	{
		ConnectivityManager cm = (ConnectivityManager) MsaLib.getContext().getSystemService(MsaMainActivity.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
			+ "?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
			+ "#page=register"
			+ ";appid=" + MsaLib.getAppId()
			+ ";online=true"
			+ ";serverVersion=" + MsaLib.m_versionServer
			;	
			
			setConnectivity(true);
		} else {
			m_browserLink = "file:///android_asset/generic/html/check_connection.html";
		}

	}
	
	/**
	 * The email is appended after "#page=login," without escaping. An empty email leaves
	 * "#page=login,".
	 */
	public static void setBNIDLoginLink(String email)
	{
		ConnectivityManager cm = (ConnectivityManager) MsaLib.getContext().getSystemService(MsaMainActivity.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
					+ "?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
					+ "#page=login" + "," + email
					+ ";online=true"
					+ ";appid=" + MsaLib.getAppId()
					+ ";serverVersion=" + MsaLib.m_versionServer
					;
			
			setConnectivity(true);
		} 
		else 
		{
			m_browserLink = "file:///android_asset/generic/html/check_connection.html";
		}
	}
	
	/**
	 * No connectivity check. The email is appended when a profile exists, and the callback is
	 * cleared while callbackLoginCalled keeps its value.
	 */
	public static void setResendEmailLink()
	{
		m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
				+"?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
				+"#page=resend_email" + ","  
				;
				if(MsaProfileManager.getInstance().getMyProfile() != null)
				{
					m_browserLink += MsaProfileManager.getInstance().getMyProfile().getEmail();
				}
				
		callbackLogin = null;
	}
	
	/**
	 * A null callback keeps the current callbackLogin and its called state.
	 */
	public static void setChooseAccountLink(MsaCallback<Boolean> callback)
	{
		ConnectivityManager cm = (ConnectivityManager) MsaLib.getContext().getSystemService(MsaMainActivity.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
		{		
			m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
					+ "?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
					+ "#page=profiles"  + ";"
					+ "appid=" + MsaLib.getAppId()
					+ ";online=true"
					+ ";serverVersion=" + MsaLib.m_versionServer
					;
			setConnectivity(true);
		} 
		else
		{
			m_browserLink = "file:///android_asset/generic/html/check_connection.html";
		}
		
		if (callback != null)
		{
			callbackLogin = callback;
			callbackLoginCalled = false;
		}
	}
	
	/**
	 * Each call appends the parameters again. Two calls give
	 * "...;online=true;debug=false;online=true;debug=false". The load itself runs on the main
	 * thread through LOAD_URL.
	 */
	public static void loadUrl()
	{
		ConnectivityManager cm = (ConnectivityManager) MsaLib.getContext().getSystemService(MsaMainActivity.CONNECTIVITY_SERVICE);
		boolean online = false;
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			online = true;
		}
		
		String params = (online) ? ";online=true" : ";online=false";
		params += (MsaLib.getDebugMode()) ? ";debug=true" : ";debug=false"; 
		 if(m_browserLink.contains(MsaLib.GWT_CLIENT_ADDRESS))
		{
			m_browserLink = m_browserLink + params; 
		}
		
        if (handler != null){
            handler.sendEmptyMessage(LOAD_URL);
       }
	}
		
	/**
	 * Needs m_secondWebView, which only exists after the first onCreate; isSecondWebviewCreated
	 * lets callers check first.
	 */
	public static void launchSignOutPage()
	{
		m_secondWebView.loadUrl("https://www.id-service.example/v2/oauth2/logout");
	}
	
	public static boolean isSecondWebviewCreated()
	{
		return m_secondWebView != null;
	}
	
	/**
	 * The email is appended without encoding. MsaSecondWebViewClient hides loading once the
	 * reminder page finishes.
	 */
	public static void launchChangePasswordPage()
	{
		showLoading();
		
		String url = "https://www.id-service.example/v2/oauth2/remind?mailaddress=" + MsaProfileManager.getInstance().getMyProfile().getEmail();
		m_secondWebView.loadUrl(url);
	}
	
	/**
	 * Requires getMyProfile() to be non-null. The region parameter is the country code and its
	 * display name, separated by a comma.
	 */
	public static void setDashboardPage(boolean bLogoutEnabled)
	{
		m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
				+ "?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
				+ "#page=home"
				+ ";pid=" + MsaProfileManager.getInstance().getMyProfile().getIdentifier()
				+ ";appid=" + MsaLib.getAppId()
				+ ";logout=" + Boolean.toString(bLogoutEnabled)
				+ ";serverVersion=" + MsaLib.m_versionServer
			    + ";hasTournaments=" + MsaLib.hasTournaments()
			    + ";reg=" + MsaLib.getCountryCode() + "," + MsaLib.getCountryDisplayName();
		
		callbackLogin =  null;
	}
	
	/**
	 * An empty link makes the next onCreate reuse the current main web view.
	 */
	public static void setFriendsPage()
	{		
		m_browserLink = "";
		
		callbackLogin =  null;
	}
	
	public static void setAchievementsPage(String category)
	{
		m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
		 +"?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
		 + "#page=achievements"+ "," 
		 + category
		 + ";pid=" + MsaProfileManager.getInstance().getMyProfile().getIdentifier()
		 + ";appid=" + MsaLib.getAppId()
		 + ";logout=true"
		 + ";serverVersion=" + MsaLib.m_versionServer
		 + ";hasTournaments=" + MsaLib.hasTournaments()
		 + ";reg=" + MsaLib.getCountryCode() + "," + MsaLib.getCountryDisplayName();
		
		callbackLogin =  null;
	}
	
	public static void setLeaderboardPage(String leaderboardId)
	{
		m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
		 +"?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
		 + "#page=leaderboard"+ "," 
		 + leaderboardId
		 + ";pid=" + MsaProfileManager.getInstance().getMyProfile().getIdentifier()
		 + ";appid=" + MsaLib.getAppId()
		 + ";logout=true"
		 + ";serverVersion=" + MsaLib.m_versionServer
		 + ";hasTournaments=" + MsaLib.hasTournaments()
		 + ";reg=" + MsaLib.getCountryCode() + "," + MsaLib.getCountryDisplayName();
		
		callbackLogin =  null;
	}
	
	public static void setTournamentPage(int tournamentId)
	{
		if (MsaLib.hasTournaments())
			setDashboardPage(true);
		
		// The tournament id follows "#page=tournaments," as a decimal string.
		m_browserLink = MsaLib.GWT_CLIENT_ADDRESS + "/MsaClient.html"
			 +"?locale=" + MsaLanguageManager.getInstance().getLanguage().getLanguage()
			 + "#page=tournaments"+ "," 
			 + Integer.toString(tournamentId)
			 + ";pid=" + MsaProfileManager.getInstance().getMyProfile().getIdentifier()
			 + ";appid=" + MsaLib.getAppId()
			 + ";logout=true"
			 + ";serverVersion=" + MsaLib.m_versionServer
			 + ";hasTournaments=" + MsaLib.hasTournaments()
			 + ";reg=" + MsaLib.getCountryCode() + "," + MsaLib.getCountryDisplayName();
		
		if (MsaLib.getDebugMode())
			Log.i("MSA Tournament Link", m_browserLink);
		
		callbackLogin = null;
	}
	
	/**
	 * Records the error code before sending, so getLastRegisterError reports it even when the
	 * handler is not yet created.
	 */
	public static void sendRegisterError(String errorMessage)
	{
		m_lastRegisterError = SEND_REGISTER_ERROR;
		
        MsaMainActivity.javascriptMessage = errorMessage;
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SEND_REGISTER_ERROR);
        }
		
	}
	
	public static void sendEmailChangeError(String errorMessage)
	{
		MsaMainActivity.javascriptMessage = errorMessage;
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SEND_EMAIL_CHANGE_ERROR);
        }
	}
	
	public static void sendLoginError(String errorMessage)
	{
		MsaMainActivity.javascriptMessage = errorMessage;
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SET_LOGIN_ERROR);
        }
	}
	
	public static void refreshHomePage()
	{
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(REFRESH_HOME_PAGE);
        }
	}
	
	public static void sendImportedFriendsList(String friendsList)
	{
		MsaMainActivity.javascriptMessage = friendsList;
		
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SEND_FACEBOOK_IMPORT_RESULT);
        }
		
	}
	
	/**
	 * Safe to call from any thread; the JavaScript runs on the main thread when the message is
	 * handled.
	 */
	public static void showLoading()
	{
		
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SHOW_LOADING);
        }
	}
	
	public static void hideLoading()
	{
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(HIDE_LOADING);
        }
	}
	
	public static void sendNicknameChangeError(String error)
	{
		MsaMainActivity.javascriptMessage = error;
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SEND_NICKNAME_CHANGE_ERROR);
        }
	}
	
	public static void sendNicknameAutoGenerated(String nickname)
	{		
		MsaMainActivity.javascriptMessage = nickname;
		if (MsaMainActivity.handler != null)
        {
			handler.sendEmptyMessage(SET_NICKNAME);
        }
							
	}
	
	public static void sendEmailError(String error)
	{
		MsaMainActivity.javascriptMessage = error;
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SEND_EMAIL_ERROR);
        }
	}
	
	/**
	 * Uses its own field rather than javascriptMessage, so it cannot overwrite a pending error
	 * text.
	 */
	public static void setNicknameAvailability(String availability)
	{
		MsaMainActivity.nicknameAvailability = availability;
		if (MsaMainActivity.handler != null)
        {
            handler.sendEmptyMessage(SET_NICKNAME_AVAILABILITY);
        }
	}
		
	public static int getLastRegisterError()
	{
		return m_lastRegisterError;
	}
	
	public static void clearLastRegisterError()
	{
		m_lastRegisterError = -1;
	}
	
	/**
	 * Goes through the handler, so hideLoading and finish run on the main thread.
	 */
	public static void finishCurrentActivity()
	{
		if(handler != null)
		{
			handler.sendEmptyMessage(FINISH_ACTIVITY);
		}
	}
	
	/**
	 * Re-installs the main web view client through the handler, binding it to the activity that
	 * owns the handler.
	 */
	public static void resetContext(){
		if (handler != null)
		{
			handler.sendEmptyMessage(RESET_CONTEXT);
		}
		
	}
}
