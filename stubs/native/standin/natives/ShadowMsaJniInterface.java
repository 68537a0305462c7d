package standin.natives;

import com.vellafen.msalib.MsaJniInterface;
import com.vellafen.msalib.achievements.MsaAchievement;
import com.vellafen.msalib.leaderboards.MsaLeaderboard;
import com.vellafen.msalib.leaderboards.MsaScore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of the online service library (libfmk's MsaJniInterface
 * natives): records each callback in Engine; the two boolean ones (Facebook import and invite)
 * answer true.
 */
@Implements(MsaJniInterface.class)
public class ShadowMsaJniInterface
{
	@Implementation
	protected static void nativeInit()
	{
		Engine.record("nativeInit");
	}

	@Implementation
	protected static void nativeCallbackStartLogout()
	{
		Engine.record("nativeCallbackStartLogout");
	}

	@Implementation
	protected static void nativeCallbackLogout(boolean success)
	{
		Engine.record("nativeCallbackLogout", success);
	}

	@Implementation
	protected static void nativeCallbackFirstLogin()
	{
		Engine.record("nativeCallbackFirstLogin");
	}

	@Implementation
	protected static void nativeCallbackAutogenerate(String nickname)
	{
		Engine.record("nativeCallbackAutogenerate", nickname);
	}

	@Implementation
	protected static void nativeCallbackSynchronize(boolean success)
	{
		Engine.record("nativeCallbackSynchronize", success);
	}

	@Implementation
	protected static void nativeCallbackSocialReward(int rewardId)
	{
		Engine.record("nativeCallbackSocialReward", rewardId);
	}

	@Implementation
	protected static void nativeCallbackGetLeaderboards(MsaLeaderboard[] leaderboards)
	{
		Engine.record("nativeCallbackGetLeaderboards", (Object) leaderboards);
	}

	@Implementation
	protected static void nativeCallbackGetScores(MsaScore[] scoresList)
	{
		Engine.record("nativeCallbackGetScores", (Object) scoresList);
	}

	@Implementation
	protected static void nativeCallbackGetMyScores(MsaScore[] myScoresList)
	{
		Engine.record("nativeCallbackGetMyScores", (Object) myScoresList);
	}

	@Implementation
	protected static void nativeCallbackSubmitScores(String[] leaderboardIds)
	{
		Engine.record("nativeCallbackSubmitScores", (Object) leaderboardIds);
	}

	@Implementation
	protected static void nativeCallbackGetCachedScores(MsaScore[] cachedScores)
	{
		Engine.record("nativeCallbackGetCachedScores", (Object) cachedScores);
	}

	@Implementation
	protected static void nativeCallbackGetCachedLeaderboards(MsaLeaderboard[] cachedLeaderboards)
	{
		Engine.record("nativeCallbackGetCachedLeaderboards", (Object) cachedLeaderboards);
	}

	@Implementation
	protected static void nativeCallbackNicknameChanged(boolean success)
	{
		Engine.record("nativeCallbackNicknameChanged", success);
	}

	@Implementation
	protected static boolean nativeImportFacebookFriends()
	{
		Engine.record("nativeImportFacebookFriends");
		return true;
	}

	@Implementation
	protected static boolean nativeInviteFacebookFriends()
	{
		Engine.record("nativeInviteFacebookFriends");
		return true;
	}

	@Implementation
	protected static void nativeCallbackPageClosed()
	{
		Engine.record("nativeCallbackPageClosed");
	}

	@Implementation
	protected static void nativeCallbackGetAchievements(MsaAchievement[] achievementsList)
	{
		Engine.record("nativeCallbackGetAchievements", (Object) achievementsList);
	}

	@Implementation
	protected static void nativeCallbackGetCachedAchievements(MsaAchievement[] cachedAchievements)
	{
		Engine.record("nativeCallbackGetCachedAchievements", (Object) cachedAchievements);
	}

	@Implementation
	protected static void nativeCallbackGetRecentlyUnlockedAchievements(MsaAchievement[] previouslyUnlockedAchievements)
	{
		Engine.record("nativeCallbackGetRecentlyUnlockedAchievements", (Object) previouslyUnlockedAchievements);
	}

	@Implementation
	protected static void nativeCallbackSubmitAchievements(String[] lidsList)
	{
		Engine.record("nativeCallbackSubmitAchievements", (Object) lidsList);
	}

	@Implementation
	protected static void nativeCallbackGetFriends(String[] friendsList)
	{
		Engine.record("nativeCallbackGetFriends", (Object) friendsList);
	}

	@Implementation
	protected static void nativeCallbackFriendsListUpdated()
	{
		Engine.record("nativeCallbackFriendsListUpdated");
	}

	@Implementation
	protected static void nativeCallbackFreePlaysSynchronized()
	{
		Engine.record("nativeCallbackFreePlaysSynchronized");
	}

	@Implementation
	protected static void nativeCallbackLogin(boolean loginResult)
	{
		Engine.record("nativeCallbackLogin", loginResult);
	}
}
