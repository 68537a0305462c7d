package standin.natives;

import com.zenlelor.namcoworks.TwitterManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of TwitterManager: records each native call. */
@Implements(TwitterManager.class)
public class ShadowTwitterManager
{
	@Implementation
	protected static void TweetSucceded()
	{
		Engine.record("TweetSucceded");
	}

	@Implementation
	protected static void TweetFailed()
	{
		Engine.record("TweetFailed");
	}

	@Implementation
	protected static void FriendListObtained(long[] userIds)
	{
		Engine.record("FriendListObtained", userIds);
	}
}
