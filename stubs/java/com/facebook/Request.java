package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Graph request: the user ("me"), their friends, and their
 * friends who use the app. executeAsync asks the Graph service (see GraphService) on a worker
 * thread and answers on the main thread; without an open session or a reachable service the
 * response carries an error.
 */
public class Request
{
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback
	{
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String path;
	private final boolean installedOnly;
	private final GraphUserCallback userCallback;
	private final GraphUserListCallback listCallback;

	private Request(Session session, String path, boolean installedOnly, GraphUserCallback userCallback, GraphUserListCallback listCallback)
	{
		this.session = session;
		this.path = path;
		this.installedOnly = installedOnly;
		this.userCallback = userCallback;
		this.listCallback = listCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback)
	{
		return new Request(session, "me", false, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback)
	{
		return new Request(session, "me/friends", false, null, callback);
	}

	public static Request newMyFriendsUsingAppRequest(Session session, GraphUserListCallback callback)
	{
		return new Request(session, "me/friends", true, null, callback);
	}

	/**
	 * Returns nothing here, unlike the Facebook SDK, where executeAsync returns the
	 * RequestAsyncTask it starts.
	 */
	public void executeAsync()
	{
		new Thread("facebook-request")
		{
			@Override
			public void run()
			{
				GraphUser user = null;
				List<GraphUser> users = null;
				FacebookRequestError error = null;
				try
				{
					String token = session != null ? session.getAccessToken() : null;
					if (token == null)
					{
						throw new FacebookException("session is not open");
					}
					android.os.Bundle params = new android.os.Bundle();
					params.putString("fields", installedOnly ? "id,name,installed" : "id,name,first_name,last_name");
					JSONObject json = new JSONObject(GraphService.get(path, params, token));
					if (userCallback != null)
					{
						user = new GraphUser(json);
					}
					else
					{
						users = new ArrayList<GraphUser>();
						JSONArray data = json.getJSONArray("data");
						for (int i = 0; i < data.length(); i++)
						{
							JSONObject u = data.getJSONObject(i);
							if (!installedOnly || u.optBoolean("installed"))
							{
								users.add(new GraphUser(u));
							}
						}
					}
				}
				catch (Exception e)
				{
					error = new FacebookRequestError(String.valueOf(e.getMessage()));
					user = null;
					users = null;
				}
				final GraphUser u = user;
				final List<GraphUser> list = users;
				final Response response = new Response(error);
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						if (userCallback != null)
						{
							userCallback.onCompleted(u, response);
						}
						else if (listCallback != null)
						{
							listCallback.onCompleted(list, response);
						}
					}
				});
			}
		}.start();
	}
}
