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
 * content show by calling the delegates itself.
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

	private FailureDelegate failureDelegate;
	private ContentDelegate contentDelegate;
	private RewardDelegate rewardDelegate;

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

	@Override
	public void send()
	{
		Log.d("PlayHaven", "content request " + placement + ": no content");
		final ContentDelegate content = contentDelegate;
		if (content == null)
		{
			return;
		}
		content.willGetContent(this);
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
