/*
 * Sends player-profile requests to the game server over HTTP and copies the JSON replies into the
 * caller's MsaMyProfile. initApiCalls fills the static URL templates that every request formats
 * with app id, language and ids, so it must run before load, either save or addToSavingQueue. load
 * builds a form body of the form json={...}, posts it through the MsaHttpClient singleton, treats
 * a reply containing the text "error" as failure, and otherwise reads the reply's "data" object
 * into the profile. createMyProfile is the shared parser for player data and is also used by
 * loadFromAggregateResponse. Device save data moves through static accessors on MsaMyProfile
 * rather than through a profile instance.
 */
package com.vellafen.msalib.profile;

import android.os.Build;
import android.util.Log;

import com.vellafen.msalib.CrypterSession;
import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.MsaMainActivity;
import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.language.MsaLanguageManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants such as REGISTER, LOGIN, RESULT_OK and RESULT_ERROR are used unqualified and are not
 * declared or statically imported here, so they come from the MsaDataManager type this class
 * implements.
 */
public class MsaProfileHttpManager implements MsaDataManager<MsaProfile> {
	/**
	 * The URL templates are static and stay null until initApiCalls runs. Formatting a null
	 * template with String.format throws NullPointerException, so every request path depends on
	 * that call having happened first.
	 */
	public static String API_CALL_GET_BNID_TOKEN_PREFIX;
	public static String API_CALL_GET_BNID_TOKEN_SUFFIX;
	public static String API_CALL_BNID_DESCRIBE;
	public static String API_CALL_REGISTER_TEMPORARY_USER;
	public static String API_CALL_LOGIN;
	public static String API_CALL_SET_PLAYER_SNSID;
	public static String API_CALL_INVITE_FACEBOOK_FRIENDS;
	public static String API_CALL_SYNCHRONIZE_PLAYER;
	public static String API_CALL_RESEND_REGISTRATION_MAIL;
	public static String API_CALL_MERGE_PLAYERS;
	public static String API_CALL_AUTOGENERATE_NICKNAME;
	public static String API_CALL_SEND_EMAIL;
	public static String API_CALL_SEND_GAME_SAVE_PER_DEVICE;
	public static String API_CALL_GET_GAME_SAVE_PER_DEVICE;
	public static String API_CALL_SET_REGION_FOR_USER_SCORES;
	
	/**
	 * Package-private, so only code in com.vellafen.msalib.profile can create an instance.
	 */
	MsaProfileHttpManager(){
		
	}

	/**
	 * Each server template is built by concatenating MsaLib.SERVER_API_ADDRESS at the moment this
	 * runs. That address must be set first, and a later change to it does not reach the templates
	 * until this method is called again. The %d slots take player ids and are formatted with
	 * Locale.US in most calls, so the digits stay ASCII.
	 */
	@Override
	public void initApiCalls() {
		API_CALL_GET_BNID_TOKEN_PREFIX = "https://id-service.example/api/v2/oauth2/token?client_id=YOUR_CLIENT_ID&code=";
		API_CALL_GET_BNID_TOKEN_SUFFIX = "&client_secret=YOUR_CLIENT_SECRET&redirect_uri=http%3A%2F%2Fwww.publisher.example/terms&grant_type=authorization_code";
		API_CALL_BNID_DESCRIBE = "https://id-service.example/api/oauth2/member.describe?remote_ip=203.0.113.1&access_token=%s";
		
		// This template is shared by REGISTER and SEND_DEVICE_DATA. For example, app id "7",
		// language "en" and version "3" give a path ending in
		// CreatePlayer/appid/7/lang/en/v/3/protocol/2/type/1.
		API_CALL_REGISTER_TEMPORARY_USER = MsaLib.SERVER_API_ADDRESS + "CreatePlayer/appid/%s/lang/%s/v/%s/protocol/2/type/1";
		API_CALL_LOGIN = MsaLib.SERVER_API_ADDRESS + "Login/appid/%s/lang/%s/protocol/2/type/1";
		API_CALL_SET_PLAYER_SNSID = MsaLib.SERVER_API_ADDRESS + "PlayerSNSID/appid/%s/lang/%s/protocol/1/type/1";
		API_CALL_INVITE_FACEBOOK_FRIENDS = MsaLib.SERVER_API_ADDRESS + "InviteFacebookFriends/appid/%s/lang/%s/pid/%d/protocol/1/type/1";
		// UPDATE_NICKNAME and UPDATE_PLAYER_INFO both post to this endpoint and differ only in the
		// body fields they send.
		API_CALL_SYNCHRONIZE_PLAYER = MsaLib.SERVER_API_ADDRESS + "UpdatePlayerData/lang/%s/protocol/2/type/1/cts/%d";
		API_CALL_RESEND_REGISTRATION_MAIL = MsaLib.SERVER_API_ADDRESS + "ChangePlayerEmail/appid/%s/lang/%s/v/%s/protocol/1/type/1";
		API_CALL_MERGE_PLAYERS = MsaLib.SERVER_API_ADDRESS + "DelPlayerData/lang/%s/protocol/1/type/1";
		API_CALL_AUTOGENERATE_NICKNAME = MsaLib.SERVER_API_ADDRESS + "Nickname/lang/%s/protocol/1/type/1";
		API_CALL_SEND_EMAIL = MsaLib.SERVER_API_ADDRESS + "SetEmail/appid/%s/v/%s/pid/%d/lang/%s/protocol/1/type/1";
		API_CALL_SEND_GAME_SAVE_PER_DEVICE = MsaLib.SERVER_API_ADDRESS + "SaveGameStatus/appid/%s/pid/%d/lang/%s/protocol/1/type/1";
		// The placeholder order is app id, player id, language, udid. This is the only template
		// whose call in this file is a GET with no body.
		API_CALL_GET_GAME_SAVE_PER_DEVICE = MsaLib.SERVER_API_ADDRESS + "GetGameStatus/appid/%s/pid/%d/lang/%s/udid/%s/protocol/1/type/1";
		API_CALL_SET_REGION_FOR_USER_SCORES = MsaLib.SERVER_API_ADDRESS + "SetRegion/appid/%s/pid/%d/lang/%s/region/%s/protocol/1/type/1";
	}
	
	/**
	 * Returns null whatever extra is passed, so callers must handle a null list.
	 */
	@Override
	public List<MsaProfile> loadAll(final Object extra) {
		return null;
	}

	/**
	 * Dispatches on methodType: REGISTER registers a temporary player, LOGIN logs in,
	 * SET_FACEBOOK_ID links an SNS id, UPDATE_NICKNAME changes the nickname, UPDATE_PLAYER_INFO
	 * fetches player data, RESEND_REGISTRATION_EMAIL resends the registration mail,
	 * AUTOGENERATE_NICKNAME asks for a generated nickname, SEND_DEVICE_DATA registers a
	 * not-registered player, SEND_EMAIL sets the email, SEND_GAME_SAVE_PER_DEVICE uploads the
	 * device save and GET_GAME_SAVE_PER_DEVICE downloads it. extraData is cast to MsaMyProfile
	 * before the dispatch, so it must be that type even for branches that do not read it. Every
	 * failure path returns null: a null response, an "error" response, or a missing JSON field.
	 * An unknown methodType also returns null, as does a branch that does not return a list
	 * (SET_FACEBOOK_ID).
	 */
	@Override
	public List<MsaProfile> load(final Object extraData, final long methodType, final boolean searchAll) {
		// Stays null unless a branch completes successfully. Every other path reaches the final
		// return null.
		List<MsaProfile> listProfiles = null;
		// A null extraData passes this cast. Branches that read myProfile would then throw
		// NullPointerException, while SET_FACEBOOK_ID, SEND_GAME_SAVE_PER_DEVICE and
		// GET_GAME_SAVE_PER_DEVICE build their requests from other sources.
		MsaMyProfile myProfile = (MsaMyProfile) extraData;
		if (methodType == REGISTER) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			try {
				// Nickname and avatar are appended as they are. Region, udid, ip and os are
				// URL-encoded before they go into the form value.
				sbContent.append("json={\"SetPlayerData\":{\"username\":\"");
				sbContent.append(myProfile.getNickname());
				sbContent.append("\",\"avatar\":\"");
				sbContent.append(myProfile.getAvatar());
				sbContent.append("\",\"region\":\"");
				
				// The ISO 3166 alpha-3 country code of the device locale, for example "USA" for
				// en_US.
				String userCountryCode = MsaLib.getContext().getResources().getConfiguration().locale.getISO3Country();
				
				sbContent.append(URLEncoder.encode(userCountryCode, "UTF-8"));
				sbContent.append("\",\"language\":\"");
				// The same language code also fills the lang slot of the request path.
				sbContent.append(MsaLanguageManager.getInstance().getLanguage().getLanguage());
				sbContent.append("\",\"params\":\"\",\"appstore\":\"\"},");
				
				sbContent.append("\"SetDeviceData\":{\"platform_id\":\"1\",\"udid\":\"");
				
				String udid = MsaLib.getDeviceUdid();
				
				sbContent.append(URLEncoder.encode(udid, "UTF-8"));
				sbContent.append("\",\"ip\":\"");
				String localIP = getLocalIpAddress();
				if (localIP != null) {
					sbContent.append(URLEncoder.encode(localIP, "UTF-8"));
				} else {
					sbContent.append(URLEncoder.encode("0.0.0.0", "UTF-8"));
				}
				sbContent.append("\",\"os\":\"");
				sbContent.append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8"));
				sbContent.append("\",\"jailbroken\":\"\",\"push_token\":\"");
				// The push token is appended without URL encoding, unlike the neighbouring device
				// fields.
				sbContent.append(MsaLib.getPushToken());
				sbContent.append("\",\"client_time\":\"");
				Calendar cal = Calendar.getInstance();
				// client_time is the device's total UTC offset in whole hours, truncated toward
				// zero. For example, a zone offset of 3,600,000 ms plus a DST offset of 3,600,000
				// ms gives 2. A +5:30 zone (19,800,000 ms) gives 5, and -3:30 gives -3.
				sbContent.append(URLEncoder.encode(String.valueOf((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/(60 * 60 * 1000)), "UTF-8"));
				sbContent.append("\"}}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			path = String.format(API_CALL_REGISTER_TEMPORARY_USER, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), MsaLib.m_versionGwtClient);
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if (MsaLib.getDebugMode()) {
				Log.i("POST", serverResponse);
			}
			try {
				// The error test is a substring match on the raw reply text, made before any JSON
				// parsing.
				if(serverResponse.contains("error")) {
					JSONObject joData = new JSONObject(serverResponse);
					JSONObject errorData = joData.getJSONObject("data");
					// The server's data.error message goes to the activity. If the reply is not
					// the expected JSON, the JSONException is caught below and the method falls
					// through to return null.
					MsaMainActivity.sendRegisterError(errorData.getString("error"));
					return null;
				} else {
					// The previous register error is cleared only when the reply has no "error"
					// text.
					MsaMainActivity.clearLastRegisterError();					
				}
				JSONObject joData = new JSONObject(serverResponse);
				// data.player.pId, data.player.nickname and data.daysRemained are required, and
				// abFlag is optional and defaults to UserGroupA. All reads happen before any
				// setter runs, so a missing field leaves myProfile untouched.
				long temporaryPlayerId = joData.getJSONObject("data").getJSONObject("player").getLong("pId");
				String username = joData.getJSONObject("data").getJSONObject("player").getString("nickname");
				int group = MsaMyProfile.UserGroupA;
				if (joData.getJSONObject("data").getJSONObject("player").has("abFlag"))
					group = joData.getJSONObject("data").getJSONObject("player").getInt("abFlag");
				int daysRemained = joData.getJSONObject("data").getInt("daysRemained");
				// The caller's profile is updated in place and returned as the list's only
				// element, so the argument and the result are the same object.
				myProfile.setIdentifier(temporaryPlayerId);
				myProfile.setNickname(username);
				myProfile.setDaysRemaining(daysRemained);
				myProfile.setGroup(group);
				listProfiles = new ArrayList<MsaProfile>();
				listProfiles.add(myProfile);
				return listProfiles;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (methodType == LOGIN) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			try {
				// The login object sends the profile's email and authorization code, the code as
				// psw. Both are passed straight to URLEncoder.encode and therefore must be
				// non-null.
				String localIP = getLocalIpAddress(); 
				String udid = MsaLib.getDeviceUdid();
				sbContent.append("json={\"login\":{\"email\":\"");
				sbContent.append(URLEncoder.encode(myProfile.getEmail(), "UTF-8"));
				sbContent.append("\",\"psw\":\"");
				sbContent.append(URLEncoder.encode(myProfile.getAuthorizationCode(), "UTF-8"));
				sbContent.append("\",\"ip\":\"");
				if (localIP != null) {
					sbContent.append(URLEncoder.encode(localIP, "UTF-8"));
				} else {
					sbContent.append(URLEncoder.encode("0.0.0.0", "UTF-8"));
				}
				sbContent.append("\",\"udid\":\"");
				sbContent.append(URLEncoder.encode(udid, "UTF-8"));
				sbContent.append("\"},");
				
				// The device block repeats the register branch's fields so the server receives
				// device data with each login.
				sbContent.append("\"SetDeviceData\":{\"platform_id\":\"1\",\"udid\":\"");
				if (udid != null) {
					sbContent.append(URLEncoder.encode(udid, "UTF-8"));
				}
				sbContent.append("\",\"ip\":\"");
				if (localIP != null) {
					sbContent.append(URLEncoder.encode(localIP, "UTF-8"));
				} else {
					sbContent.append(URLEncoder.encode("0.0.0.0", "UTF-8"));
				}
				sbContent.append("\",\"os\":\"");
				sbContent.append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8"));
				sbContent.append("\",\"jailbroken\":\"\",\"push_token\":\"");
				sbContent.append(MsaLib.getPushToken());
				sbContent.append("\",\"client_time\":\"");
				Calendar cal = Calendar.getInstance();
				sbContent.append(URLEncoder.encode(String.valueOf((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/(60 * 60 * 1000)), "UTF-8"));
				sbContent.append("\"}");
				sbContent.append("}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			path = String.format(API_CALL_LOGIN, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage());
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if (MsaLib.getDebugMode()) {
				Log.i("POST", serverResponse);
			}
			// On an error reply, the UI loading indicator is hidden, the message is shown and the
			// back button is re-enabled. If the error JSON cannot be parsed, nothing is shown, but
			// null is still returned.
			if(serverResponse.contains("error")) {
				JSONObject joData;
				try {
					joData = new JSONObject(serverResponse);
					JSONObject errorData = joData.getJSONObject("data");
					MsaMainActivity.hideLoading();
					MsaMainActivity.sendLoginError(errorData.getString("error"));
					MsaMainActivity.backButtonDisabled = false;
				} catch (JSONException e) {
				}
				return null;
			} else {
				try {
					JSONObject joData = new JSONObject(serverResponse);
					// The login reply keeps its fields directly under data and spells the id
					// "pid", unlike the register reply's data.player.pId. loginId is stored as the
					// profile's email.
					long playerId = joData.getJSONObject("data").getLong("pid");
					String nickName = joData.getJSONObject("data").getString("nickname");
					String bnid = joData.getJSONObject("data").getString("loginId");
					int group = MsaMyProfile.UserGroupA;
					if (joData.getJSONObject("data").has("abFlag"))
						group = joData.getJSONObject("data").getInt("abFlag");

					myProfile.setIdentifier(playerId);
					myProfile.setNickname(nickName);
					myProfile.setEmail(bnid);
					myProfile.setGroup(group);
					// Any non-zero firstLogin value counts as true.
					if (joData.getJSONObject("data").has("firstLogin"))
						myProfile.setFirstBNIDLogin(joData.getJSONObject("data").getInt("firstLogin") != 0);
					// The social reward is reset to 0 first, so only a positive socialUser value
					// survives. For example, -1 or an absent field leaves 0.
					myProfile.setSocialReward(0);
					if (joData.getJSONObject("data").has("socialUser")) {
						int socialReward = joData.getJSONObject("data").getInt("socialUser");
						if (socialReward > 0)
							myProfile.setSocialReward(socialReward);
					}
						
					// A registered BNID account type is set on every successful login, whatever the
					// server returns.
					myProfile.setAccountType(MsaMyProfile.RegisteredBnidAccount);
					listProfiles = new ArrayList<MsaProfile>();
					listProfiles.add(myProfile);
					return listProfiles;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (methodType == SET_FACEBOOK_ID) {
			// The id and SNS id come from MsaProfileManager's own profile, not from extraData. The
			// request is sent, but this branch builds no list, so success and failure both end in
			// null at the bottom of the method.
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			try {
				sbContent.append("json={\"SetPlayerSNS\":{\"pid\":\"");
				sbContent.append(URLEncoder.encode(String.valueOf(MsaProfileManager.getInstance().getMyProfile().getIdentifier()), "UTF-8"));
				sbContent.append("\", \"snsid\":\"");
				sbContent.append(URLEncoder.encode(MsaProfileManager.getInstance().getMyProfile().getSnsId(), "UTF-8"));
				sbContent.append("\", \"sns\":\"");
				sbContent.append("facebook\"}}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			path = String.format(API_CALL_SET_PLAYER_SNSID, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage());
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if(serverResponse.contains("error")) {
				return null;
			} else {
				if (MsaLib.getDebugMode()) {
					Log.i("POST", serverResponse);
				}
			}
		} else if (methodType == UPDATE_NICKNAME) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			// Each optional field opens with the closing quote of the previous value, and the
			// final \"} closes whichever value came last. For example, pId 42 with nickname "Ann"
			// and no code gives json={"pId":"42","nickname":"Ann"}.
			sbContent.append("json={\"pId\":\"");
			try {
				sbContent.append(URLEncoder.encode(String.valueOf(myProfile.getIdentifier()), "UTF-8"));
				if (myProfile.getNickname() != null && myProfile.getNickname().length() > 0) {
					sbContent.append("\",\"nickname\":\"");
					sbContent.append(URLEncoder.encode(myProfile.getNickname(), "UTF-8"));
				}
				// authorization_code is sent only when the profile flags that it has one and the
				// code is non-empty.
				if (myProfile.getHasAuthorizationCode() && myProfile.getAuthorizationCode() != null && myProfile.getAuthorizationCode().length() > 0) {
					sbContent.append("\",\"authorization_code\":\"");
					sbContent.append(URLEncoder.encode(myProfile.getAuthorizationCode(), "UTF-8"));
				}
				sbContent.append("\"}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The cts slot is always 0 here and in the UPDATE_PLAYER_INFO request.
			path = String.format(Locale.US, API_CALL_SYNCHRONIZE_PLAYER, MsaLanguageManager.getInstance().getLanguage().getLanguage(), 0);
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			try {
				if(serverResponse.contains("error")) {
					JSONObject joData = new JSONObject(serverResponse);
					JSONObject errorData = joData.getJSONObject("data");
					MsaMainActivity.sendNicknameChangeError(errorData.getString("error"));
					return null;
				} else {
					if (MsaLib.getDebugMode()) {
						Log.i("POST", serverResponse);
					}
				}
				// nickname, daysRemained and firstLogin are optional, while accessToken and
				// permanentAccount are required. If a required field is missing, the nickname and
				// firstLogin already written stay on the profile, and the method returns null.
				JSONObject joData = new JSONObject(serverResponse);
				String nickname = null;
				if (joData.getJSONObject("data").has("nickname")) {
					nickname = joData.getJSONObject("data").getString("nickname");
					myProfile.setNickname(nickname);
				}
				// daysRemaining is always written, so an absent daysRemained resets it to 0.
				int daysRemained = 0;
				if (joData.getJSONObject("data").has("daysRemained"))
					daysRemained = joData.getJSONObject("data").getInt("daysRemained");
				if (joData.getJSONObject("data").has("firstLogin"))
					myProfile.setFirstBNIDLogin(joData.getJSONObject("data").getInt("firstLogin") != 0);
				// Any non-zero accessToken marks the profile as holding an authorization code.
				boolean accountConnect = joData.getJSONObject("data").getInt("accessToken") == 0 ? false : true;
				int permanentAccount = joData.getJSONObject("data").getInt("permanentAccount");
				myProfile.setDaysRemaining(daysRemained);
				myProfile.setAccountType(permanentAccount);
				myProfile.setHasAuthorizationCode(accountConnect);
				listProfiles = new ArrayList<MsaProfile>();
				listProfiles.add(myProfile);
				return listProfiles;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (methodType == UPDATE_PLAYER_INFO) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			// Sends only the player id. The reply is expected to carry full player data under data
			// and an avatar base URL at the top level.
			sbContent.append("json={\"pId\":\"");
			try {
				sbContent.append(URLEncoder.encode(String.valueOf(myProfile.getIdentifier()), "UTF-8"));
				sbContent.append("\"}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			path = String.format(Locale.US, API_CALL_SYNCHRONIZE_PLAYER, MsaLanguageManager.getInstance().getLanguage().getLanguage(), 0);
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if(serverResponse.contains("error")) {
				return null;
			} else {
				if (MsaLib.getDebugMode()) {
					Log.i("POST", serverResponse);
				}
				try {
					JSONObject joData = new JSONObject(serverResponse);
					JSONObject playerData = joData.getJSONObject("data");
					
					// The base URL is stored before the player data is parsed. A missing baseUrl
					// throws here, so createMyProfile never runs and null is returned.
					MsaProfileManager.getInstance().setBaseUrlAvatars(joData.getString("baseUrl"));
					
					return createMyProfile(playerData, extraData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (methodType == RESEND_REGISTRATION_EMAIL) {
			// The profile's email must be non-null because it is URL-encoded directly. A
			// successful reply returns the profile without reading anything from it.
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("json={\"pid\":\"");
			try {
				sbContent.append(URLEncoder.encode(String.valueOf(myProfile.getIdentifier()), "UTF-8"));
				sbContent.append("\",\"email\":\"");
				sbContent.append(URLEncoder.encode(myProfile.getEmail(), "UTF-8"));
				sbContent.append("\"}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			path = String.format(API_CALL_RESEND_REGISTRATION_MAIL, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), MsaLib.m_versionGwtClient);
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if (MsaLib.getDebugMode()) {
				Log.i("POST", serverResponse);
			}
			if(serverResponse.contains("error")) {
				try {
					JSONObject joData = new JSONObject(serverResponse);
					JSONObject playerData = joData.getJSONObject("data");
					// The message is read from data.error, as in the other error branches.
					MsaMainActivity.sendEmailChangeError(playerData.getString("error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			} else {
				listProfiles = new ArrayList<MsaProfile>();
				listProfiles.add(myProfile);
				return listProfiles;
			}
		} else if (methodType == AUTOGENERATE_NICKNAME) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("json={\"nickname\":\"");
			try {
				// A null nickname is written back to the profile as "" before it is sent.
				if (myProfile.getNickname() == null)
					myProfile.setNickname("");
				sbContent.append(URLEncoder.encode(myProfile.getNickname(), "UTF-8"));
				sbContent.append("\"}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			path = String.format(API_CALL_AUTOGENERATE_NICKNAME, MsaLanguageManager.getInstance().getLanguage().getLanguage());
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if (MsaLib.getDebugMode()) {
				Log.i("POST", serverResponse);
			}
			if(serverResponse.contains("error")) {
				try {
					JSONObject joData = new JSONObject(serverResponse);
					JSONObject playerData = joData.getJSONObject("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			} else {
				// On a reply without "error", the list is returned even if the JSON cannot be
				// parsed. In that case the nickname keeps whatever was sent.
				try {
					JSONObject joData = new JSONObject(serverResponse);
					JSONObject dataResponse = joData.getJSONObject("data");
					if(dataResponse.has("nickname")) {
						myProfile.setNickname(dataResponse.getString("nickname"));
					}
					if(dataResponse.has("available")) {
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listProfiles = new ArrayList<MsaProfile>();
				listProfiles.add(myProfile);
				return listProfiles;
			}
		} else if (methodType == SEND_DEVICE_DATA) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			try {
				// Same endpoint and device block as REGISTER, but username and avatar are empty
				// and permanentAccount is fixed at "3".
				sbContent.append("json={\"SetPlayerData\":{\"username\":\"");
				sbContent.append("");
				sbContent.append("\",\"avatar\":\"");
				sbContent.append("");
				sbContent.append("\",\"region\":\"");
				sbContent.append(URLEncoder.encode(MsaLib.getContext().getResources().getConfiguration().locale.getISO3Country(), "UTF-8"));
				sbContent.append("\",\"language\":\"");
				sbContent.append(MsaLanguageManager.getInstance().getLanguage().getLanguage());
				sbContent.append("\",\"permanentAccount\":\"3\",\"params\":\"\",\"appstore\":\"\"},");
				
				sbContent.append("\"SetDeviceData\":{\"platform_id\":\"1\",\"udid\":\"");
				
				String udid = MsaLib.getDeviceUdid();
				
				sbContent.append(URLEncoder.encode(udid, "UTF-8"));
				sbContent.append("\",\"ip\":\"");
				String localIP = getLocalIpAddress();
				if (localIP != null) {
					sbContent.append(URLEncoder.encode(localIP, "UTF-8"));
				} else {
					sbContent.append(URLEncoder.encode("0.0.0.0", "UTF-8"));
				}
				sbContent.append("\",\"os\":\"");
				sbContent.append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8"));
				sbContent.append("\",\"jailbroken\":\"\",\"push_token\":\"");
				sbContent.append(MsaLib.getPushToken());
				sbContent.append("\",\"client_time\":\"");
				Calendar cal = Calendar.getInstance();
				sbContent.append(URLEncoder.encode(String.valueOf((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/(60 * 60 * 1000)), "UTF-8"));
				sbContent.append("\"}}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			path = String.format(API_CALL_REGISTER_TEMPORARY_USER, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), MsaLib.m_versionGwtClient);
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if(serverResponse.contains("error")) {
				return null;
			} else {
				if (MsaLib.getDebugMode()) {
					Log.i("POST", serverResponse);
				}
				try {
					JSONObject joData = new JSONObject(serverResponse);
					// The id is read with getInt, so it must fit in an int. It is returned on a
					// new, separate MsaMyProfile, not on extraData, for the caller to keep as the
					// not-registered player id.
					int notRegisteredPlayerId = joData.getJSONObject("data").getJSONObject("player").getInt("pId");
					MsaMyProfile profileNoRegistered = new MsaMyProfile("");
					profileNoRegistered.setNotRegisteredPlayerId(notRegisteredPlayerId);
					listProfiles = new ArrayList<MsaProfile>();
					listProfiles.add(profileNoRegistered);
					return listProfiles;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (methodType == SEND_EMAIL) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			// The email is taken from extraData, while the pid in the path comes from
			// MsaProfileManager's profile.
			sbContent.append("json={\"email\":\"");
			// A null email is stored back as "".
			if (myProfile.getEmail() == null)
				myProfile.setEmail("");
			try {
				sbContent.append(URLEncoder.encode(myProfile.getEmail(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sbContent.append("\"}");
			path = String.format(Locale.US, API_CALL_SEND_EMAIL, MsaLib.getAppId(), MsaLib.m_versionGwtClient, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), MsaLanguageManager.getInstance().getLanguage().getLanguage());
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if (MsaLib.getDebugMode()) {
				Log.i("POST", serverResponse);
			}
			if(serverResponse.contains("error")) {
				try {
					JSONObject joData = new JSONObject(serverResponse);
					JSONObject playerData = joData.getJSONObject("data");
					MsaMainActivity.sendEmailError(playerData.getString("error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			} else {
				listProfiles = new ArrayList<MsaProfile>();
				listProfiles.add(myProfile);
				return listProfiles;
			}
		} else if (methodType == SEND_GAME_SAVE_PER_DEVICE) {
			String path = null;
			StringBuffer sbContent = new StringBuffer();
			// The body takes the form json={"udid":"<udid>","save":<quoted save>}, and the save
			// value carries its own quotes from JSONObject.quote.
			sbContent.append("json={\"udid\":\"");
			try{
				String udid = MsaLib.getDeviceUdid();
				sbContent.append(URLEncoder.encode(udid, "UTF-8"));
				sbContent.append("\",\"save\":");
				// The result is discarded. The save data is read from a static on MsaMyProfile,
				// not from this profile. It goes as a quoted JSON string, URL-encoded.
				MsaProfileManager.getInstance().getMyProfile();
				String data = MsaMyProfile.getDeviceSaveData();
				sbContent.append(URLEncoder.encode(JSONObject.quote(data), "UTF-8"));
				sbContent.append("}");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Shares this id fallback with GET_GAME_SAVE_PER_DEVICE.
			long playerId = MsaProfileManager.getInstance().getMyProfile().getIdentifier();
			// An identifier of 0 means the player has no registered id. The request then uses the
			// id stored from the SEND_DEVICE_DATA registration.
			if (playerId == 0)
				playerId = MsaProfileManager.getInstance().getMyProfile().getNotRegisteredPlayerId();
			path = String.format(Locale.US, API_CALL_SEND_GAME_SAVE_PER_DEVICE, MsaLib.getAppId(), playerId, MsaLanguageManager.getInstance().getLanguage().getLanguage());
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return null;
			}
			if (MsaLib.getDebugMode()) {
				Log.i("POST", serverResponse);
			}
			if(serverResponse.contains("error")) {
				return null;
			} else {
				listProfiles = new ArrayList<MsaProfile>();
				listProfiles.add(myProfile);
				return listProfiles;
			}
		} else if (methodType == GET_GAME_SAVE_PER_DEVICE) {
			// The udid is placed in the path without URL encoding.
			String udid = MsaLib.getDeviceUdid();
			long playerId = MsaProfileManager.getInstance().getMyProfile().getIdentifier();
			if (playerId == 0)
				playerId = MsaProfileManager.getInstance().getMyProfile().getNotRegisteredPlayerId();
			String path = String.format(Locale.US, API_CALL_GET_GAME_SAVE_PER_DEVICE, MsaLib.getAppId(), playerId, MsaLanguageManager.getInstance().getLanguage().getLanguage(), udid);
			String serverResponse = MsaHttpClient.getInstance().makeHttpRequest(path);
			if (serverResponse == null) {
				return null;
			}
			try{
				if(serverResponse.contains("error")) {
					return null;
				} else {
					if (MsaLib.getDebugMode()) {
						Log.i("POST", serverResponse);
					}
				}
				// The top-level data value becomes the new static device save. When data is
				// absent, the previous save is kept, and the profile list is still returned.
				JSONObject joResponse = new JSONObject(serverResponse);
				if(joResponse.has("data")) {
					MsaMyProfile.setDeviceSaveData(joResponse.getString("data")); 
				}
				listProfiles = new ArrayList<MsaProfile>();
				listProfiles.add(myProfile);
				return listProfiles;
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else if (methodType == GET_GAME_SAVE_PER_DEVICE) {
			String path = String.format(Locale.US, API_CALL_GET_GAME_SAVE_PER_DEVICE, MsaLib.getAppId(), MsaProfileManager.getInstance().getMyProfile().getIdentifier(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), MsaLib.getCountryCode());
			String serverResponse = MsaHttpClient.getInstance().makeHttpRequest(path);
			if (serverResponse == null) {
				return null;
			}
			if(serverResponse.contains("error")) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Expects data.playerData, with an optional data.gameStatus. gameStatus is stored before
	 * playerData is read, so it is kept even if playerData is missing and null is returned.
	 */
	@Override
	public List<MsaProfile> loadFromAggregateResponse(final String response, final Object extra) {
		List<MsaProfile> result = null;
		try {
			JSONObject joData = new JSONObject(response);
			JSONObject data = joData.getJSONObject("data");
			if (data.has("gameStatus")) {
				MsaMyProfile.setDeviceSaveData(data.getString("gameStatus"));
			}
			JSONObject playerData = data.getJSONObject("playerData");
			result = createMyProfile(playerData, extra);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Every field is optional: only fields present in the JSON overwrite the profile, and absent
	 * ones keep their old values. For example, {"nickname":"Bo","accessToken":1} sets the nickname
	 * to Bo and the authorization flag to true, and changes nothing else. Null is returned only
	 * when a present field has the wrong type, such as non-numeric daysRemained, and any fields
	 * set before it stay changed.
	 */
	public List<MsaProfile> createMyProfile(final JSONObject jsonProfile, final Object extra) {
		MsaMyProfile myProfile = (MsaMyProfile) extra;
		List<MsaProfile> result = null;
		try {
			String username = null;
			if(jsonProfile.has("nickname")) {
				username = jsonProfile.getString("nickname");
				myProfile.setNickname(username);
			}
			int daysRemained = 0;
			if(jsonProfile.has("daysRemained")) {
				daysRemained = jsonProfile.getInt("daysRemained");
				myProfile.setDaysRemaining(daysRemained);
			}
			int firstBNIDLogin = 0;
			if(jsonProfile.has("firstLogin")) {
				firstBNIDLogin = jsonProfile.getInt("firstLogin");
				myProfile.setFirstBNIDLogin(firstBNIDLogin != 0);
			}
			int accountType = 0;
			if(jsonProfile.has("permanentAccount")) {
				accountType = jsonProfile.getInt("permanentAccount");
				myProfile.setAccountType(accountType);
			}
			boolean accountConnect = false;
			if(jsonProfile.has("accessToken")) {
				accountConnect = jsonProfile.getInt("accessToken") == 0 ? false : true;
				myProfile.setHasAuthorizationCode(accountConnect);
			}
			String avatarUrl = null;
			if(jsonProfile.has("avatar")) {
				avatarUrl = jsonProfile.getString("avatar");
				myProfile.setAvatar(avatarUrl);
			}
			String email = null;
			if(jsonProfile.has("email")) {
				email = jsonProfile.getString("email");
				myProfile.setEmail(email);
			}
			result = new ArrayList<MsaProfile>();
			result.add(myProfile);
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
	 * one, which may be IPv6. Returns null when every address is loopback or when a
	 * SocketException occurs.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()){
						String ip = inetAddress.getHostAddress();
						
						if (MsaLib.getDebugMode()) {
							Log.i("IP", "***** IP=" + ip);
						}
						
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("IP", ex.toString());
		}
		return null;
	}

	/**
	 * Posts Facebook friend invitations for the given profiles, which must all be MsaMyProfile. A
	 * null or empty list returns RESULT_OK without any request.
	 */
	@Override
	public int save(List<MsaProfile> profiles) {
		if (profiles == null) {
			return RESULT_OK;
		}
		if (profiles.size() == 0) {
			return RESULT_OK;
		}
		String path = null;
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("json={\"facebook\":[\"");
		// The SNS ids are joined with commas into one string inside the array. For example, ids 11
		// and 22 give json={"facebook":["11,22"]}.
		for (MsaProfile profile : profiles) {
			MsaMyProfile myProfile = (MsaMyProfile)profile;
			sbContent.append(myProfile.getSnsId() + ",");
		}
		// Removes the trailing comma left by the loop. The list is non-empty here, so at least one
		// comma is present.
		sbContent = sbContent.deleteCharAt(sbContent.length() - 1);
		sbContent.append("\"]}");
		// The pid slot is the inviting player's id from MsaProfileManager.
		path = String.format(Locale.US, API_CALL_INVITE_FACEBOOK_FRIENDS, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), MsaProfileManager.getInstance().getMyProfile().getIdentifier());
		String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
		if (serverResponse == null) {
			return RESULT_ERROR;
		}
		if(serverResponse.contains("error")) {
			return RESULT_ERROR;
		} else {
			if (MsaLib.getDebugMode()) {
				Log.i("POST", serverResponse);
			}
		}
		return RESULT_OK;
	}

	/**
	 * Sends a merge request that pairs the given profile's id and nickname with newPlayerId. The
	 * request is encrypted by a fresh CrypterSession whose IV travels in hex beside the
	 * ciphertext.
	 */
	@Override
	public int save(final Object profiles, long newPlayerId) {
		// A null reply, a reply without its JSON iv and request, or a decrypted text containing
		// "error" gives 0.
		int result = RESULT_OK;
		String path = String.format(API_CALL_MERGE_PLAYERS, MsaLanguageManager.getInstance().getLanguage().getLanguage());
		StringBuffer sbContent = new StringBuffer();
		CrypterSession crypter = new CrypterSession();
		// This IV is sent as i so the server can decrypt v. The reply comes back with its own IV.
		String iv = CrypterSession.byteToHex(crypter.getIV());
		try {
			sbContent.append("json={\"i\":\"");
			sbContent.append(URLEncoder.encode(iv, "UTF-8"));
			sbContent.append("\",\"v\":\"");
			// The plain text takes the form {"pid":"<id>","username":"<nickname>","pid_new":"<new
			// id>"}, with values appended without escaping.
			StringBuffer sbInputString = new StringBuffer("{\"pid\":\"");
			sbInputString.append(((MsaProfile)profiles).getIdentifier());
			sbInputString.append("\",\"username\":\"");
			sbInputString.append(((MsaProfile)profiles).getNickname());
			sbInputString.append("\",\"pid_new\":\"");
			sbInputString.append(newPlayerId);
			sbInputString.append("\"}");
			// The key and plain text are turned into bytes with the platform default charset, and
			// the ciphertext is sent as hex.
			byte[] httpRequest = crypter.encrypt(MsaLib.getCrypterKey().getBytes(), sbInputString.toString().getBytes());
			String encryptedRequest = CrypterSession.byteToHex(httpRequest);
			sbContent.append(URLEncoder.encode(encryptedRequest, "UTF-8"));
			sbContent.append("\"}");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			String serverResponse = MsaHttpClient.getInstance().makeHttpPost(path, sbContent.toString());
			if (serverResponse == null) {
				return RESULT_ERROR;
			}
			JSONObject joData = new JSONObject(serverResponse);
			// Only the first 32 hex characters of the reply's iv are used, which is 16 bytes. The
			// request field is decrypted with the same key used for sending.
			String sIV = joData.getString("iv").substring(0, 32);
			String request = joData.getString("request");
			byte[] responseIV = CrypterSession.hexToByte(sIV);
			byte[] httpRequest = CrypterSession.hexToByte(request);
			byte[] httpRequestDecrypted = crypter.decrypt(MsaLib.getCrypterKey().getBytes(), responseIV, httpRequest);
			String response = new String(httpRequestDecrypted);
			if (response == null) {
				return RESULT_ERROR;
			}
			if(response.contains("error")) {
				return RESULT_ERROR;
			} else {
				result = RESULT_OK;
			}
		} catch (JSONException e) {
			result = RESULT_ERROR;
		}
		return result;
	}

	/**
	 * Does nothing for any argument.
	 */
	@Override
	public void clearDirtyFlag(Object extraData) {
	}

	/**
	 * Only the first profile in the list is used, and an empty or null list returns without a
	 * request.
	 */
	@Override
	public void addToSavingQueue(List<MsaProfile> data) {
		if (data == null)
			return;
		if (data.size() == 0)
			return;
		
		MsaMyProfile profile = (MsaMyProfile) data.get(0);
		StringBuffer sbContent = new StringBuffer();
		// The fragment is a keyed member followed by a comma, with no json= prefix or enclosing
		// braces. It is handed to MsaHttpClient.addParamsToHttpPost instead of being posted here.
		sbContent.append("\"changeNickname\":{\"pId\":\"");
		try {
			sbContent.append(URLEncoder.encode(String.valueOf(profile.getIdentifier()), "UTF-8"));
			// The nickname is added only when it is non-empty. Otherwise the fragment carries just
			// pId.
			if (profile.getNickname() != null && profile.getNickname().length() > 0) {
				sbContent.append("\",\"nickname\":\"");
				sbContent.append(URLEncoder.encode(profile.getNickname(), "UTF-8"));
			}
			sbContent.append("\"},");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		MsaHttpClient.getInstance().addParamsToHttpPost(sbContent.toString());
	}
	
	/**
	 * Returns null, so callers get no list of updated profiles from this manager.
	 */
	@Override
	public List<MsaProfile> getRecentlyUpdatedItems() {
		return null;
	}

	/**
	 * Deleting profile data is not supported, and any call throws UnsupportedOperationException.
	 */
	@Override
	public void deleteData() {
		throw new UnsupportedOperationException();
	}
}
