package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;

import org.json.JSONObject;

/**
 * Stand-in for the PlayHaven SDK's content request for one placement. Content comes from the
 * maker's servers, which are not reached from here: send() announces the request
 * (willGetContent) and then reports it failed (requestFailed) on the main thread. A test makes
 * content show with offerContent: the next request then displays a content unit, unlocks its
 * reward (if any) and is closed by the user, as PlayHaven's content view would report it.
 * With failNext the next request is answered with an error, reported through didFail.
 */
public class PHPublisherContentRequest extends PHAPIRequest
{
	public enum PHDismissType
	{
		CONTENT_UNIT,
		CLOSE_BUTTON,
		APPLICATION
	}

	public interface FailureDelegate
	{
		void didFail(PHPublisherContentRequest request, String error);

		void contentDidFail(PHPublisherContentRequest request, Exception e);
	}

	public interface ContentDelegate
	{
		void requestFailed(PHAPIRequest request, Exception e);

		void requestSucceeded(PHAPIRequest request, JSONObject response);

		void didDismissContent(PHPublisherContentRequest request, PHDismissType type);

		void didDisplayContent(PHPublisherContentRequest request, PHContent content);

		void willDisplayContent(PHPublisherContentRequest request, PHContent content);

		void willGetContent(PHPublisherContentRequest request);
	}

	public interface RewardDelegate
	{
		void unlockedReward(PHPublisherContentRequest request, PHReward reward);
	}

	public String placement;

	private static boolean contentOffered;
	private static PHReward offeredReward;
	private static String nextError;

	private FailureDelegate failureDelegate;
	private ContentDelegate contentDelegate;
	private RewardDelegate rewardDelegate;

	/**
	 * The activity is ignored here; PlayHaven's request uses it to show content, and this stub
	 * shows none.
	 */
	public PHPublisherContentRequest(Activity activity, String placement)
	{
		this.placement = placement;
	}

	public void setOnFailureListener(FailureDelegate delegate)
	{
		failureDelegate = delegate;
	}

	public void setOnContentListener(ContentDelegate delegate)
	{
		contentDelegate = delegate;
	}

	public void setOnRewardListener(RewardDelegate delegate)
	{
		rewardDelegate = delegate;
	}

	/** Makes the next request show a content unit with the reward (null: none). */
	public static synchronized void offerContent(PHReward reward)
	{
		contentOffered = true;
		offeredReward = reward;
	}

	/** Makes the next request fail with this error, as an error answer from PlayHaven. */
	public static synchronized void failNext(String error)
	{
		nextError = error;
	}

	private static synchronized String takeError()
	{
		String e = nextError;
		nextError = null;
		return e;
	}

	private static synchronized PHReward takeOffer(boolean[] offered)
	{
		offered[0] = contentOffered;
		contentOffered = false;
		PHReward r = offeredReward;
		offeredReward = null;
		return r;
	}

	@Override
	public void send()
	{
		boolean[] offered = new boolean[1];
		final PHReward reward = takeOffer(offered);
		Log.d("PlayHaven", "content request " + placement + (offered[0] ? ": content" : ": no content"));
		final ContentDelegate content = contentDelegate;
		if (content == null)
		{
			return;
		}
		content.willGetContent(this);
		final String error = takeError();
		final FailureDelegate failure = failureDelegate;
		if (error != null && failure != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					failure.didFail(PHPublisherContentRequest.this, error);
				}
			});
			return;
		}
		if (offered[0])
		{
			final RewardDelegate rewards = rewardDelegate;
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					PHContent unit = new PHContent();
					content.willDisplayContent(PHPublisherContentRequest.this, unit);
					content.didDisplayContent(PHPublisherContentRequest.this, unit);
					if (reward != null && rewards != null)
					{
						rewards.unlockedReward(PHPublisherContentRequest.this, reward);
					}
					content.didDismissContent(PHPublisherContentRequest.this, PHDismissType.CLOSE_BUTTON);
				}
			});
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				content.requestFailed(PHPublisherContentRequest.this, new Exception("no content for " + placement));
			}
		});
	}
}
