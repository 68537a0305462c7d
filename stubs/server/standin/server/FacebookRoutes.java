package standin.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph service and dialogs, as the Facebook SDK stand-in calls them
 * (system property "standin.facebook.graph" = the base this returns): GET me, me/friends,
 * dialog/feed and dialog/apprequests, each with ?access_token=. The accounts are the ones a test
 * adds, each known by the token its log-in gives; an unknown token is refused (OAuthException).
 * A feed post needs a link or a name; an app request goes to the suggested ids, or else to all
 * of the user's friends.
 */
public final class FacebookRoutes
{
	private static final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
	private static final Map<String, List<JSONObject>> friends = new ConcurrentHashMap<String, List<JSONObject>>();
	private static int lastId;

	private FacebookRoutes()
	{
	}

	/** Adds the Graph paths, forgets the accounts and returns the base for standin.facebook.graph. */
	public static String install() throws IOException
	{
		users.clear();
		friends.clear();
		StandInServer.route("/facebook/", ex -> {
			String path = ex.getRequestURI().getPath().substring("/facebook/".length());
			Map<String, String> q = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			JSONObject me = users.get(String.valueOf(q.get("access_token")));
			try
			{
				if (me == null)
					error(ex, 401, "Invalid OAuth access token.", "OAuthException", 190);
				else if (path.equals("me"))
					StandInServer.reply(ex, 200, me.toString());
				else if (path.equals("me/friends"))
					StandInServer.reply(ex, 200, new JSONObject().put("data", new JSONArray(friends.get(q.get("access_token")))).toString());
				else if (path.equals("dialog/feed"))
				{
					if (empty(q.get("link")) && empty(q.get("name")))
						error(ex, 400, "(#100) Missing message or attachment", "OAuthException", 100);
					else
						StandInServer.reply(ex, 200, new JSONObject().put("post_id", me.getString("id") + "_" + next()).toString());
				}
				else if (path.equals("dialog/apprequests"))
				{
					if (empty(q.get("message")))
					{
						error(ex, 400, "(#100) Param message must be non-empty", "OAuthException", 100);
						return;
					}
					List<String> to = new ArrayList<String>();
					if (!empty(q.get("suggestions")))
						for (String id : q.get("suggestions").split(","))
							to.add(id);
					else
						for (JSONObject f : friends.get(q.get("access_token")))
							to.add(f.getString("id"));
					JSONObject r = new JSONObject().put("request", String.valueOf(next()));
					for (int i = 0; i < to.size(); i++)
						r.put("to[" + i + "]", to.get(i));
					StandInServer.reply(ex, 200, r.toString());
				}
				else
					error(ex, 404, "Unknown path components: /" + path, "OAuthException", 2500);
			}
			catch (org.json.JSONException e)
			{
				throw new IOException(e);
			}
		});
		return StandInServer.start() + "/facebook/";
	}

	/** An account that logs in with the token. */
	public static void user(String token, String id, String firstName, String lastName) throws org.json.JSONException
	{
		users.put(token, new JSONObject().put("id", id).put("name", firstName + " " + lastName)
				.put("first_name", firstName).put("last_name", lastName));
		friends.put(token, new ArrayList<JSONObject>());
	}

	/** A friend of the account with the token; installed: they use the app. */
	public static void friend(String token, String id, String name, boolean installed) throws org.json.JSONException
	{
		JSONObject f = new JSONObject().put("id", id).put("name", name);
		if (installed)
			f.put("installed", true);
		friends.get(token).add(f);
	}

	private static synchronized int next()
	{
		return ++lastId;
	}

	private static boolean empty(String s)
	{
		return s == null || s.isEmpty();
	}

	private static void error(com.sun.net.httpserver.HttpExchange ex, int status, String message, String type, int code) throws IOException
	{
		try
		{
			StandInServer.reply(ex, status, new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code)).toString());
		}
		catch (org.json.JSONException e)
		{
			throw new IOException(e);
		}
	}
}
