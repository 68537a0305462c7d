package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK 3.x session. Logging in opens Facebook's log-in activity
 * (action LOGIN_ACTION) for a result; there is none on this machine, so a log-in fails at once
 * (CLOSED_LOGIN_FAILED) and the user is not logged in. A test logs in by registering an activity
 * for LOGIN_ACTION and answering its result through onActivityResult with RESULT_OK and an
 * "access_token" extra, as the log-in activity would. The token is kept in the token cache, so a
 * later session opens from it. State callbacks run on the main thread.
 */
public class Session
{
	public static final String LOGIN_ACTION = "com.facebook.standin.LOGIN";
	public static final String ACCESS_TOKEN = "access_token";
	public static final int LOGIN_REQUEST_CODE = 0xface;

	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder
	{
		private final Context context;
		private SharedPreferencesTokenCachingStrategy cache;
		private String applicationId;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setTokenCachingStrategy(SharedPreferencesTokenCachingStrategy strategy)
		{
			cache = strategy;
			return this;
		}

		public Builder setApplicationId(String id)
		{
			applicationId = id;
			return this;
		}

		public Session build()
		{
			return new Session(cache != null ? cache : new SharedPreferencesTokenCachingStrategy(context), applicationId);
		}
	}

	public static class OpenRequest
	{
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity)
		{
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback statusCallback)
		{
			callback = statusCallback;
			return this;
		}
	}

	private static Session active;

	private final SharedPreferencesTokenCachingStrategy cache;
	private final String applicationId;
	private SessionState state;
	private String token;
	private StatusCallback callback;

	private Session(SharedPreferencesTokenCachingStrategy cache, String applicationId)
	{
		this.cache = cache;
		this.applicationId = applicationId;
		token = cache.load();
		state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static synchronized Session getActiveSession()
	{
		return active;
	}

	public static synchronized void setActiveSession(Session session)
	{
		active = session;
	}

	/**
	 * Only the token goes into the bundle here; the Facebook SDK stores the whole session, which
	 * its restoreSession reads back.
	 */
	public static void saveSession(Session session, Bundle bundle)
	{
		if (session != null && bundle != null)
		{
			bundle.putString(ACCESS_TOKEN, session.token);
		}
	}

	public synchronized SessionState getState()
	{
		return state;
	}

	public synchronized boolean isOpened()
	{
		return state.isOpened();
	}

	public synchronized boolean isClosed()
	{
		return state.isClosed();
	}

	/**
	 * Gives null until the session opens, even with a cached token, unlike the Facebook SDK, which
	 * returns any token it holds.
	 */
	public synchronized String getAccessToken()
	{
		return isOpened() ? token : null;
	}

	/**
	 * A session that is already opening or open is not refused here, unlike the Facebook SDK,
	 * which throws UnsupportedOperationException.
	 */
	public void openForRead(OpenRequest request)
	{
		callback = request.callback;
		if (getState() == SessionState.CREATED_TOKEN_LOADED)
		{
			change(SessionState.OPENED, null);
			return;
		}
		change(SessionState.OPENING, null);
		Intent login = new Intent(LOGIN_ACTION).putExtra("app_id", applicationId);
		if (request.activity.getPackageManager().resolveActivity(login, 0) == null)
		{
			change(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("no Facebook log-in on this device"));
			return;
		}
		request.activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (requestCode != LOGIN_REQUEST_CODE || getState() != SessionState.OPENING)
		{
			return false;
		}
		String newToken = data != null ? data.getStringExtra(ACCESS_TOKEN) : null;
		if (resultCode == Activity.RESULT_OK && newToken != null)
		{
			synchronized (this)
			{
				token = newToken;
			}
			cache.save(newToken);
			change(SessionState.OPENED, null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("log-in cancelled"));
		}
		else
		{
			change(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("log-in failed"));
		}
		return true;
	}

	public void closeAndClearTokenInformation()
	{
		cache.clear();
		synchronized (this)
		{
			token = null;
		}
		change(SessionState.CLOSED, null);
	}

	private void change(final SessionState newState, final Exception exception)
	{
		synchronized (this)
		{
			state = newState;
		}
		final StatusCallback cb = callback;
		if (cb != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					cb.call(Session.this, newState, exception);
				}
			});
		}
	}
}
