package com.zenlelor.namcoworks;

public class BuildConfig 
{													
	public enum MarketType { MARKET_TYPE_GOOGLE,MARKET_TYPE_NOOK,MARKET_TYPE_SAMSUNG,MARKET_TYPE_AMAZON, MARKET_TYPE_APPLE,MARKET_TYPE_GAMESTICK } 
	
	public static boolean m_bEnableMSADebug=false;
	public static boolean m_bEnableMSAAutoLogin=false;
	public static boolean m_bEnableQueueEvent=false;
	
	public static boolean m_bAddMSA = true;
	public static boolean m_bAddTokens = true;
	public static boolean m_bAddIAP = true;
	public static boolean m_bAddFacebook = false;
	public static boolean m_bAddTwitter = false;
	public static boolean m_bAddFiksu = true;
	
	public static BuildConfig.MarketType  m_MarketType = BuildConfig.MarketType.MARKET_TYPE_GAMESTICK;
	public static String m_marketUrl = "market://details?id=";
	public static String m_AppID_ForTokenServer = "";
	public static boolean m_bEnableIAPTokensDebug = false;
	
	public static boolean m_bEnableController = true;
	
	public static boolean m_bPollingModeController = false;
	
	public static boolean m_bTouchFirstMove = false;
	
	public static boolean m_bUseUniqueUDID = true;

}
