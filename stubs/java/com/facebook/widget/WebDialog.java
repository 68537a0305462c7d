package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphService;
import com.facebook.Session;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the Facebook SDK 3.x web dialog (feed, app requests, any named action). The real
 * one shows Facebook's page for the action, where the user submits or cancels. Here, showing it
 * sends the dialog's parameters to the Graph service's "dialog/<action>" (see GraphService), as
 * a submit would; the answer's fields come back to the listener as the result values, and a
 * refusal or an unreachable service as an error. Without an open session the dialog is cancelled.
 * The listener runs on the main thread, after the dialog is dismissed.
 */
public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder
	{
		private final Context context;
		private final Session session;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * Takes a session that is not open; the SDK's builder throws a FacebookException for one.
		 */
		public Builder(Context context, Session session, String action, Bundle params)
		{
			this.context = context;
			this.session = session;
			this.action = action;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener l)
		{
			listener = l;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(context, session, action, params, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder
	{
		public FeedDialogBuilder(Context context, Session session, Bundle params)
		{
			super(context, session, "feed", params);
		}
	}

	public static class RequestsDialogBuilder extends Builder
	{
		public RequestsDialogBuilder(Context context, Session session, Bundle params)
		{
			super(context, session, "apprequests", params);
		}
	}

	private final Session session;
	private final String action;
	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Session session, String action, Bundle params, OnCompleteListener listener)
	{
		super(context);
		this.session = session;
		this.action = action;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void show()
	{
		super.show();
		final String token = session != null ? session.getAccessToken() : null;
		new Thread("facebook-dialog")
		{
			@Override
			public void run()
			{
				Bundle values = null;
				FacebookException error = null;
				if (token == null)
				{
					error = new FacebookOperationCanceledException(null);
				}
				else
				{
					try
					{
						JSONObject json = new JSONObject(GraphService.get("dialog/" + action, params, token));
						values = new Bundle();
						for (Iterator<String> keys = json.keys(); keys.hasNext();)
						{
							String key = keys.next();
							values.putString(key, json.getString(key));
						}
					}
					catch (Exception e)
					{
						error = new FacebookException(e.getMessage());
					}
				}
				finish(values, error);
			}
		}.start();
	}

	private void finish(final Bundle values, final FacebookException error)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				dismiss();
				if (listener != null)
				{
					listener.onComplete(values, error);
				}
			}
		});
	}
}
