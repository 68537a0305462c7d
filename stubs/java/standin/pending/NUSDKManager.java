// Stand-in, only until the game activity joins the build: com.zenlelor.namcoworks.NUSDKManager
// (still on the pom's exclude list, so this file sits outside its package folder). It holds the one
// member the push receiver calls, which hands the registration id to the engine. Delete this file
// when NUSDKManager.java leaves the exclude list.
package com.zenlelor.namcoworks;

public class NUSDKManager
{
	public static void ReceivedPushNotificationID(String pNotificationID)
	{
		// the engine is told through nativeGotPushRegID in the real class
	}
}
