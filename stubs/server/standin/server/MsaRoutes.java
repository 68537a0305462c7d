package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's online service (the REST API under the address the engine passes to
 * MsaLib): players, login, nicknames, e-mail, device saves, the aggregate start-up data and the
 * encrypted Synchronize post (the leaderboards, achievements, tournament, friends and metrics
 * paths are in {@link MsaFeatureRoutes}). The AES key is the setting {@link #KEY_SETTING} that this server
 * and MsaLib share. Paths live under {@link #PREFIX}.
 */
public final class MsaRoutes
{
	/** The address handed to MsaLib is the server base + this; the API is under its "api/". */
	public static final String PREFIX = "/msa";
	/** The system property MsaLib reads its AES key from (MsaLib.CRYPTER_KEY_SETTING). */
	public static final String KEY_SETTING = "msalib.crypterKey";

	static final Map<Long, JSONObject> players = new HashMap<Long, JSONObject>();
	private static final Map<String, String> saves = new HashMap<String, String>();
	private static final List<String> requests = new ArrayList<String>();
	private static final List<String> failing = new ArrayList<String>();
	/** The calls whose reply, errors included, is encrypted. */
	private static final List<String> ENCRYPTED_CALLS = List.of("Synchronize", "SetLeaderboardData", "GetTournamentFreeGames", "DelPlayerData");
	private static long nextPid = 1000;
	private static String base;

	private MsaRoutes()
	{
	}

	/** Installs the paths with a fresh state and returns the address to hand to MsaLib. */
	public static synchronized String install() throws IOException
	{
		players.clear();
		saves.clear();
		requests.clear();
		failing.clear();
		MsaFeatureRoutes.reset();
		if (System.getProperty(KEY_SETTING) == null)
		{
			byte[] key = new byte[8];
			new SecureRandom().nextBytes(key);
			System.setProperty(KEY_SETTING, hex(key));
		}
		base = StandInServer.start() + PREFIX;
		StandInServer.route(PREFIX + "/api/", MsaRoutes::handle);
		return base;
	}

	/** An account of the id-service, which only its own pages create. */
	public static synchronized long addAccount(String email, String password, String nickname) throws JSONException
	{
		JSONObject p = newPlayer(nickname);
		p.put("email", email).put("password", password).put("permanentAccount", 1).put("firstLogin", 1);
		return p.getLong("pId");
	}

	/** An account of the id-service with this id (the service's ids go beyond 32 bits). */
	public static synchronized long addAccount(long pid, String email, String password, String nickname) throws JSONException
	{
		long next = nextPid;
		nextPid = pid;
		addAccount(email, password, nickname);
		nextPid = next;
		return pid;
	}

	/** The next request to this call (e.g. "CreatePlayer") answers an error. */
	public static synchronized void failNext(String call)
	{
		failing.add(call);
	}

	/** The requests received, each as "Call body" (body form-decoded, without "json="). */
	public static synchronized List<String> requests(String call)
	{
		List<String> r = new ArrayList<String>();
		for (String q : requests)
		{
			if (q.startsWith(call + " "))
			{
				r.add(q);
			}
		}
		return r;
	}

	public static synchronized JSONObject player(long pid)
	{
		return players.get(pid);
	}

	static JSONObject newPlayer(String nickname) throws JSONException
	{
		long pid = nextPid++;
		JSONObject p = new JSONObject().put("pId", pid).put("nickname", nickname).put("email", "")
				.put("permanentAccount", 2).put("daysRemained", 30);
		players.put(pid, p);
		return p;
	}

	private static void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath().substring((PREFIX + "/api/").length());
		String[] parts = path.split("/");
		String call = parts[0];
		String raw = StandInServer.body(ex);
		String body = raw.startsWith("json=") ? URLDecoder.decode(raw.substring(5), "UTF-8") : raw;
		String reply;
		synchronized (MsaRoutes.class)
		{
			requests.add(call + " " + body);
			try
			{
				JSONObject in = body.length() == 0 ? new JSONObject() : new JSONObject(body);
				if (failing.remove(call))
				{
					reply = ENCRYPTED_CALLS.contains(call) ? encrypted(error("refused")) : error("refused");
				}
				else if (MsaFeatureRoutes.answers(call))
				{
					reply = MsaFeatureRoutes.answer(call, parts, in);
				}
				else
				{
					reply = answer(call, param(parts, "pid"), param(parts, "udid"), param(parts, "lang"), param(parts, "appid"), in);
				}
			}
			catch (JSONException e)
			{
				reply = error("bad request");
			}
		}
		StandInServer.reply(ex, 200, reply);
	}

	private static String answer(String call, String pathPid, String udid, String lang, String appId, JSONObject in) throws JSONException
	{
		switch (call)
		{
			case "GetAppDetails":
				return data(new JSONObject().put("lang", new JSONObject().put("lang_id", 1).put("acronym", lang))
						.put("apps", new JSONArray().put(new JSONObject().put("wt", 0))));
			case "CreatePlayer":
			{
				JSONObject set = in.getJSONObject("SetPlayerData");
				if ("3".equals(set.optString("permanentAccount")))
				{
					return data(new JSONObject().put("player", new JSONObject().put("pId", newPlayer("").getLong("pId"))));
				}
				String nickname = set.getString("username");
				if (nickname.length() == 0 || byNickname(nickname) != null)
				{
					return error("This nickname is not available");
				}
				JSONObject p = newPlayer(nickname);
				return data(new JSONObject().put("player", new JSONObject().put("pId", p.getLong("pId")).put("nickname", nickname))
						.put("daysRemained", p.getInt("daysRemained")));
			}
			case "Login":
			{
				JSONObject login = in.getJSONObject("login");
				for (JSONObject p : players.values())
				{
					boolean byCode = login.getString("email").length() == 0;
					if (p.has("password") && p.getString("password").equals(login.getString("psw"))
							&& (byCode || p.getString("email").equals(login.getString("email"))))
					{
						JSONObject d = new JSONObject().put("pid", p.getLong("pId")).put("nickname", p.getString("nickname"))
								.put("loginId", p.getString("email")).put("firstLogin", p.getInt("firstLogin"));
						p.put("firstLogin", 0);
						return data(d);
					}
				}
				return error("Wrong e-mail or password");
			}
			case "UpdatePlayerData":
			{
				JSONObject p = players.get(in.optLong("pId"));
				if (p == null)
				{
					return error("Unknown player");
				}
				if (in.has("nickname"))
				{
					JSONObject other = byNickname(in.getString("nickname"));
					if (other != null && other != p)
					{
						return error("This nickname is not available");
					}
					p.put("nickname", in.getString("nickname"));
				}
				JSONObject d = new JSONObject().put("nickname", p.getString("nickname")).put("daysRemained", p.getInt("daysRemained"))
						.put("accessToken", in.has("authorization_code") ? 1 : 0).put("permanentAccount", p.getInt("permanentAccount"))
						.put("email", p.getString("email"));
				return new JSONObject().put("baseUrl", base + "/avatars/").put("data", d).toString();
			}
			case "ChangePlayerEmail":
			case "SetEmail":
			{
				JSONObject p = players.get(in.has("pid") ? in.optLong("pid") : Long.parseLong(pathPid));
				if (p == null)
				{
					return error("Unknown player");
				}
				p.put("email", in.getString("email"));
				return data(new JSONObject().put("status", "ok"));
			}
			case "Nickname":
			{
				String wanted = in.optString("nickname").length() == 0 ? "Player" : in.optString("nickname");
				String name = wanted;
				for (int i = 1; byNickname(name) != null; i++)
				{
					name = wanted + i;
				}
				return data(new JSONObject().put("nickname", name));
			}
			case "SaveGameStatus":
				saves.put(pathPid + "/" + in.getString("udid"), in.getString("save"));
				return data(new JSONObject().put("status", "ok"));
			case "GetGameStatus":
			{
				String save = saves.get(pathPid + "/" + udid);
				return save == null ? "{}" : new JSONObject().put("data", save).toString();
			}
			case "PlayerSNSID":
			{
				JSONObject sns = in.getJSONObject("SetPlayerSNS");
				JSONObject p = players.get(sns.optLong("pid"));
				if (p == null)
				{
					return error("Unknown player");
				}
				p.put("snsid", sns.getString("snsid"));
				return data(new JSONObject().put("status", "ok"));
			}
			case "InviteFacebookFriends":
				return data(new JSONObject().put("status", "ok"));
			case "Synchronize":
			{
				JSONObject nick = in.optJSONObject("changeNickname");
				if (nick != null && players.containsKey(nick.optLong("pId")))
				{
					players.get(nick.optLong("pId")).put("nickname", nick.getString("nickname"));
				}
				MsaFeatureRoutes.synchronize(in);
				JSONArray received = new JSONArray();
				for (java.util.Iterator<String> k = in.keys(); k.hasNext();)
				{
					received.put(k.next());
				}
				return encrypted(new JSONObject().put("status", 1).put("received", received).toString());
			}
			case "AggregateStartUp":
			case "AggregateStartUpSleep":
			{
				JSONObject p = players.get(Long.parseLong(pathPid));
				JSONObject d = new JSONObject().put("achievements", new JSONObject()).put("playerAchievements", new JSONArray())
						.put("leaderboards", new JSONArray()).put("ldbPlayerScores", new JSONObject())
						.put("playerData", p == null ? new JSONObject() : new JSONObject().put("nickname", p.getString("nickname"))
								.put("permanentAccount", p.getInt("permanentAccount")).put("email", p.getString("email")));
				String save = saves.get(pathPid + "/" + udid);
				if (save != null)
				{
					d.put("gameStatus", save);
				}
				MsaFeatureRoutes.aggregate(d, appId, Long.parseLong(pathPid));
				return new JSONObject().put("cts", 0).put("prfAch", "").put("prfLdb", MsaFeatureRoutes.leaderboardPrefix(appId)).put("data", d).toString();
			}
			default:
				return error("Unknown call " + call);
		}
	}

	static JSONObject byNickname(String nickname) throws JSONException
	{
		for (JSONObject p : players.values())
		{
			if (p.getString("nickname").equalsIgnoreCase(nickname))
			{
				return p;
			}
		}
		return null;
	}

	static String param(String[] parts, String name)
	{
		for (int i = 0; i + 1 < parts.length; i++)
		{
			if (parts[i].equals(name))
			{
				return parts[i + 1];
			}
		}
		return "";
	}

	static String data(JSONObject d) throws JSONException
	{
		return new JSONObject().put("data", d).toString();
	}

	static String error(String message)
	{
		try
		{
			return new JSONObject().put("data", new JSONObject().put("error", message)).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The reply form of the encrypted calls: {"iv": hex, "request": hex of AES/CBC/PKCS5}. */
	static String encrypted(String plain) throws JSONException
	{
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(System.getProperty(KEY_SETTING).getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(iv));
			return new JSONObject().put("iv", hex(iv)).put("request", hex(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)))).toString();
		}
		catch (java.security.GeneralSecurityException e)
		{
			return error("encryption");
		}
	}

	private static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
		{
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
