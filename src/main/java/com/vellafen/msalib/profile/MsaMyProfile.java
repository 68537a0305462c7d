/*
 * Holds the signed-in user's own profile on top of the identifier, nickname, avatar and
 * registration flag kept by MsaProfile, adding email, account type, language, authorization code,
 * group, social reward and a player id for users without a server identifier. Three constructors
 * cover a nickname-only default with identifier 0, an identifier with a nickname, and a full set
 * of server values. The first two read the language from MsaLanguageManager, and the full one
 * takes it as an argument. The device save data is static, so every instance shares it and it
 * outlives any one profile object.
 */
package com.vellafen.msalib.profile;

import android.util.Log;

import com.vellafen.msalib.language.MsaLanguageManager;

public class MsaMyProfile extends MsaProfile {

	private String m_emailAddress;
	private long   m_timeStampAchievements;
	private int    m_accountType;
	private int    m_days;
	private boolean m_hasAuthorizationCode;
	private String  m_authorizationCode;
	/**
	 * Values for m_accountType. The nickname-only constructor sets NicknameOnly, while the
	 * identifier-and-nickname constructor leaves the field at its default 0, which reads as
	 * StartedBNIDRegister.
	 */
	public  static final int StartedBNIDRegister = 0;
	public  static final int RegisteredBnidAccount = 1;
	public  static final int NicknameOnly = 2;
	/**
	 * Values for m_group. Only the full constructor sets it, so the other constructors leave 0,
	 * which reads as UserGroupA.
	 */
	public  static final int UserGroupA = 0;
	public  static final int UserGroupB = 1;

	private String m_lang;
	private boolean		m_firstBNIDLogin;
	private String 		m_snsId;
	private int 		m_group;

	private int m_socialReward;
	/**
	 * The tournament manager sends this as the player id whenever getIdentifier() returns 0.
	 */
	private int m_notRegisteredPlayerId;
	private static String m_deviceSaveData;

	/**
	 * Create the default "My Profile".
	 */
	public MsaMyProfile(String nickname) {
		// Identifier 0 marks a user without a server identifier, so tournament requests fall back
		// to getNotRegisteredPlayerId().
		super(0L, nickname);
		m_firstBNIDLogin = false;
		m_accountType = NicknameOnly;
		// Read once at construction; later language changes reach this profile only through
		// setLanguage.
		m_lang = MsaLanguageManager.getInstance().getLanguage().getLanguage();
	}
	
	/**
	 * My profile with short parameter list.
	 * @param identifier
	 * @param nickname
	 */
	public MsaMyProfile(long identifier, String nickname){
		super(identifier, nickname);
		m_lang = MsaLanguageManager.getInstance().getLanguage().getLanguage();
	}
	
	/**
	 * Create a profile for the current user with strongly typed values.
	 * @param email
	 * @param identifier
	 * @param nickname
	 * @param lang
	 * @param tsAchievements
	 * @param accountType
	 * @param daysRemaining
	 * @param hasAuthorizationCode
	 * @param authorizationCode
	 * @param userGroup
	 */
public MsaMyProfile(String email, long identifier, String nickname, String lang, long tsAchievements, int accountType, 
						int daysRemaining, boolean hasAuthorizationCode, String authorizationCode, int userGroup) {
		super(identifier, nickname);
		m_emailAddress = email;
		m_timeStampAchievements = tsAchievements;
		m_accountType =  accountType;
		m_days = daysRemaining;
		m_hasAuthorizationCode = hasAuthorizationCode;
		m_authorizationCode =  authorizationCode;
		m_lang =  lang;
		m_group =  userGroup;
	}

	public String getEmail() {
		return m_emailAddress;
	}
	
	public boolean getFirstBNIDLogin() {
		return m_firstBNIDLogin;
	}
	
	public String getAuthorizationCode() {
		return m_authorizationCode;
	}
	
	public boolean getHasAuthorizationCode() {
		return m_hasAuthorizationCode;
	}
	
	public String getSnsId() {
		return m_snsId;
	}

	public String getLanguage() {
		return m_lang;
	}

	public long getTimeStampAchievements() {
		return m_timeStampAchievements;
	}
	
	public int getAccountType() {
		return m_accountType;
	}
	
	public int getDaysRemaining() {
		return m_days;
	}
	
	public int getGroup(){
		return m_group;
	}

	public int getSocialReward() {
		return m_socialReward;
	}
	
	public int getNotRegisteredPlayerId() {
		return m_notRegisteredPlayerId;
	}
	
	public static String getDeviceSaveData(){
		return m_deviceSaveData;
	}

	public void setEmail(String email) {
		m_emailAddress = email;
	}
	
	public void setFirstBNIDLogin(boolean firstLogin) {
		m_firstBNIDLogin = firstLogin;
	}
	
	public void setAuthorizationCode(String authorizationCode) {
		m_authorizationCode = authorizationCode;
		// Setting a code also raises the flag so the two agree; setHasAuthorizationCode can still
		// clear the flag without clearing the code.
		m_hasAuthorizationCode = true;
	}
	
	public void setHasAuthorizationCode(boolean hasAuthorizationCode) {
		m_hasAuthorizationCode = hasAuthorizationCode;
	}
	
	public void setSnsId(String snsId) {
		m_snsId = snsId;
	}
	
	public void setLanguage(String lang) {
		m_lang = lang;
	}


	public void setTimeStampAchievements(long timeStampAchievements) {
		m_timeStampAchievements = timeStampAchievements;
	}
	
	public void setAccountType(int accountType) {
		m_accountType = accountType;
	}
	
	public void setDaysRemaining(int days) {
		m_days = days;
	}
	
	public void setGroup(int group){
		m_group = group;
	}

	public void setSocialReward(int socialReward) {
		m_socialReward = socialReward;
	}
	
	public void setNotRegisteredPlayerId(int pid) {
		m_notRegisteredPlayerId = pid;
	}
	
	public static void setDeviceSaveData(String save){
		Log.i("MSA","setDeviceSaveData() \n"+save);
		m_deviceSaveData = save;
	}
}
