package standin.natives;

import com.zenlelor.facebook.FacebookManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of FacebookManager: records each native call. */
@Implements(FacebookManager.class)
public class ShadowFacebookManager
{
	@Implementation
	protected static void DidNotLogin(boolean bCancelled)
	{
		Engine.record("DidNotLogin", bCancelled);
	}

	@Implementation
	protected static void UserLogedIn(String fullName)
	{
		Engine.record("UserLogedIn", fullName);
	}

	@Implementation
	protected static void DialogCompleted(boolean bCompletedSuccessfully)
	{
		Engine.record("DialogCompleted", bCompletedSuccessfully);
	}

	@Implementation
	protected static void DialogFailed(String sError)
	{
		Engine.record("DialogFailed", sError);
	}

	@Implementation
	protected static void AddFriendsToList(boolean bSuccess, String[] ayFriends, String[] ayIDs)
	{
		Engine.record("AddFriendsToList", bSuccess, ayFriends, ayIDs);
	}

	@Implementation
	protected static void SendInvitesFinished(boolean bSuccess, String[] pIDsSentTo)
	{
		Engine.record("SendInvitesFinished", bSuccess, pIDsSentTo);
	}

	@Implementation
	protected static void StartSendingFriendsList(int nTotalFriendCount)
	{
		Engine.record("StartSendingFriendsList", nTotalFriendCount);
	}

	@Implementation
	protected static void EndSendingFriendsList()
	{
		Engine.record("EndSendingFriendsList");
	}
}
