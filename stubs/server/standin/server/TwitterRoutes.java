package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Twitter's OAuth 1.0a endpoints and status update, as TwitterActivity (setting
 * "twitter.oauth" = base + "oauth/") and the JTwitter stand-in (setting "standin.twitter.api" =
 * base) call them. POST oauth/request_token gives a request token for the app's consumer key;
 * GET oauth/authorize is the user's approval, answered as the page's redirect to the app's
 * callback with a verifier; POST oauth/access_token trades the approved request token and its
 * verifier for an access token; POST statuses/update.json?status= posts with an access token
 * (an empty status is refused, as Twitter does). Requests must carry an OAuth Authorization header
 * with the app's consumer key and a signature.
 */
public final class TwitterRoutes
{
	private static final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> statuses = new ConcurrentHashMap<String, String>();

	private TwitterRoutes()
	{
	}

	/** Adds the Twitter paths for an app with this consumer key; returns the base. */
	public static String install(final String consumerKey) throws IOException
	{
		callbacks.clear();
		verifiers.clear();
		accessTokens.clear();
		statuses.clear();
		StandInServer.route("/twitter/", ex -> {
			String path = ex.getRequestURI().getPath().substring("/twitter/".length());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			StandInServer.body(ex);
			// Later, only the consumer key and the presence of oauth_signature are checked, never
			// the signature's value, unlike Twitter, which refuses a request whose signature does
			// not verify.
			Map<String, String> oauth = authorization(ex.getRequestHeaders().getFirst("Authorization"));
			if (path.equals("oauth/authorize"))
			{
				String callback = callbacks.get(String.valueOf(q.get("oauth_token")));
				if (callback == null)
				{
					StandInServer.reply(ex, 404, "text/html", "unknown request token".getBytes(StandardCharsets.UTF_8));
					return;
				}
				// Approval is immediate, with no sign-in or consent page, unlike Twitter, which
				// shows one before redirecting to the callback.
				String verifier = UUID.randomUUID().toString();
				verifiers.put(q.get("oauth_token"), verifier);
				ex.getResponseHeaders().set("Location", callback + "?oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + verifier);
				StandInServer.reply(ex, 302, "text/html", new byte[0]);
			}
			else if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || oauth.get("oauth_signature") == null)
				StandInServer.reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
			else if (path.equals("oauth/request_token") && oauth.get("oauth_callback") != null)
			{
				String token = UUID.randomUUID().toString();
				callbacks.put(token, oauth.get("oauth_callback"));
				form(ex, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
			}
			else if (path.equals("oauth/access_token"))
			{
				String verifier = verifiers.remove(String.valueOf(oauth.get("oauth_token")));
				if (verifier == null || !verifier.equals(oauth.get("oauth_verifier")))
				{
					StandInServer.reply(ex, 401, "text/plain", "Invalid request token".getBytes(StandardCharsets.UTF_8));
					return;
				}
				callbacks.remove(oauth.get("oauth_token"));
				String token = "1-" + UUID.randomUUID();
				accessTokens.put(token, "player");
				form(ex, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=player");
			}
			else if (path.equals("statuses/update.json"))
			{
				String user = accessTokens.get(String.valueOf(oauth.get("oauth_token")));
				String status = q.get("status");
				if (user == null)
					StandInServer.reply(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				else if (status == null || status.trim().isEmpty())
					StandInServer.reply(ex, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
				else
				{
					// Repeated and over-long statuses are accepted here, unlike Twitter, which
					// refuses both.
					String id = String.valueOf(statuses.size() + 1);
					statuses.put(id, status);
					StandInServer.reply(ex, 200, "{\"id_str\":\"" + id + "\",\"text\":" + org.json.JSONObject.quote(status) + "}");
				}
			}
			else
				StandInServer.reply(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		});
		return StandInServer.start() + "/twitter/";
	}

	/** The statuses posted, by id. */
	public static Map<String, String> statuses()
	{
		return new HashMap<String, String>(statuses);
	}

	private static void form(HttpExchange ex, String body) throws IOException
	{
		StandInServer.reply(ex, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : (raw == null ? "" : raw).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/** The parameters of an "OAuth k="v", ..." header. */
	private static Map<String, String> authorization(String header)
	{
		Map<String, String> p = new HashMap<String, String>();
		if (header == null || !header.startsWith("OAuth "))
			return p;
		for (String part : header.substring(6).split(","))
		{
			int eq = part.indexOf('=');
			if (eq > 0)
				p.put(part.substring(0, eq).trim(), URLDecoder.decode(part.substring(eq + 1).trim().replace("\"", ""), StandardCharsets.UTF_8));
		}
		return p;
	}
}
