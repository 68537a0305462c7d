package standin.natives;

import com.vellafen.msalib.MsaJniInterface;
import com.vellafen.msalib.achievements.MsaAchievement;
import com.vellafen.msalib.leaderboards.MsaLeaderboard;
import com.vellafen.msalib.leaderboards.MsaScore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of the online service library (libfmk's MsaJniInterface
 * natives): records each callback in Engine (leaderboards by id, scores as "player:score#rank",
 * achievements by id, "+" when completed, as the engine reads them through their getters); the
 * two boolean ones (Facebook import and invite) answer true.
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
		Engine.record("nativeCallbackGetLeaderboards", (Object) describe(leaderboards));
	}

	@Implementation
	protected static void nativeCallbackGetScores(MsaScore[] scoresList)
	{
		Engine.record("nativeCallbackGetScores", (Object) describe(scoresList));
	}

	@Implementation
	protected static void nativeCallbackGetMyScores(MsaScore[] myScoresList)
	{
		Engine.record("nativeCallbackGetMyScores", (Object) describe(myScoresList));
	}

	@Implementation
	protected static void nativeCallbackSubmitScores(String[] leaderboardIds)
	{
		Engine.record("nativeCallbackSubmitScores", (Object) leaderboardIds);
	}

	@Implementation
	protected static void nativeCallbackGetCachedScores(MsaScore[] cachedScores)
	{
		Engine.record("nativeCallbackGetCachedScores", (Object) describe(cachedScores));
	}

	@Implementation
	protected static void nativeCallbackGetCachedLeaderboards(MsaLeaderboard[] cachedLeaderboards)
	{
		Engine.record("nativeCallbackGetCachedLeaderboards", (Object) describe(cachedLeaderboards));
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
		Engine.record("nativeCallbackGetAchievements", (Object) describe(achievementsList));
	}

	@Implementation
	protected static void nativeCallbackGetCachedAchievements(MsaAchievement[] cachedAchievements)
	{
		Engine.record("nativeCallbackGetCachedAchievements", (Object) describe(cachedAchievements));
	}

	@Implementation
	protected static void nativeCallbackGetRecentlyUnlockedAchievements(MsaAchievement[] previouslyUnlockedAchievements)
	{
		Engine.record("nativeCallbackGetRecentlyUnlockedAchievements", (Object) describe(previouslyUnlockedAchievements));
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

	private static String[] describe(MsaLeaderboard[] leaderboards)
	{
		if (leaderboards == null)
		{
			return null;
		}
		String[] r = new String[leaderboards.length];
		for (int i = 0; i < r.length; i++)
		{
			r[i] = leaderboards[i].getIdentifier();
		}
		return r;
	}

	private static String[] describe(MsaScore[] scores)
	{
		if (scores == null)
		{
			return null;
		}
		String[] r = new String[scores.length];
		for (int i = 0; i < r.length; i++)
		{
			r[i] = scores[i].getPlayerName() + ":" + scores[i].getScore() + "#" + scores[i].getRank();
		}
		return r;
	}

	private static String[] describe(MsaAchievement[] achievements)
	{
		if (achievements == null)
		{
			return null;
		}
		String[] r = new String[achievements.length];
		for (int i = 0; i < r.length; i++)
		{
			r[i] = achievements[i].getIdentifier() + (achievements[i].getCompleted() ? "+" : "");
		}
		return r;
	}
}
