package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's online service, part 2 (installed with {@link MsaRoutes}): leaderboards
 * and scores (kept per player, best or summed, ranked), achievements (definitions and each
 * player's progress), the current tournament (free games and games played counted per player),
 * friends (Facebook ids linked through PlayerSNSID) and the metrics events that Synchronize
 * carries. Tests set up the service's own data (leaderboards, achievements, tournament, other
 * players) with the static methods here.
 */
public final class MsaFeatureRoutes
{
	private static final List<String> CALLS = List.of("GetLeaderboards", "GetLeaderboardData", "GetScoreAndRank", "SetLeaderboardData",
			"GetAchievementsAndPlayerAchievements", "SetAchievementData", "GetTournament", "GetTournamentFreeGames", "GetAllFriends",
			"AddFaceBookFriends");

	private static final Map<String, JSONObject> leaderboards = new LinkedHashMap<String, JSONObject>();
	/** Full leaderboard id (as the app names it) -> player id -> score. */
	private static final Map<String, Map<Long, Long>> scores = new HashMap<String, Map<Long, Long>>();
	private static final Map<String, JSONObject> achievements = new LinkedHashMap<String, JSONObject>();
	/** Player id -> achievement id -> {prg: [progress per target], cmpl, ci}. */
	private static final Map<Long, Map<String, JSONObject>> playerAchievements = new HashMap<Long, Map<String, JSONObject>>();
	/** Player id -> {free games consumed, games played} in the current tournament. */
	private static final Map<Long, int[]> plays = new HashMap<Long, int[]>();
	private static final Map<Long, List<Long>> friends = new HashMap<Long, List<Long>>();
	private static final List<String> metrics = new ArrayList<String>();
	private static final Map<String, String> nextReplies = new HashMap<String, String>();
	private static JSONObject tournament;

	private MsaFeatureRoutes()
	{
	}

	static synchronized void reset()
	{
		leaderboards.clear();
		scores.clear();
		achievements.clear();
		playerAchievements.clear();
		plays.clear();
		friends.clear();
		metrics.clear();
		nextReplies.clear();
		tournament = null;
	}

	/** The next request to this call gets this reply as it is (one that is not the call's JSON). */
	public static synchronized void replyNext(String call, String reply)
	{
		nextReplies.put(call, reply);
	}

	/** A leaderboard of the game; its id in the app is the app id + ".leaderboards." + lid. */
	public static synchronized void addLeaderboard(String lid, String name, boolean ascending, boolean cumulative) throws JSONException
	{
		leaderboards.put(lid, new JSONObject().put("lid", lid).put("n", name).put("desc", name).put("tp", 1).put("suf", "")
				.put("ord", ascending ? 1 : 2).put("img", "").put("cumulative", cumulative ? 1 : 0));
	}

	/** Another player's score (the player is created when the nickname is new). */
	public static synchronized void addScore(String leaderboardId, String nickname, long value) throws JSONException
	{
		synchronized (MsaRoutes.class)
		{
			JSONObject p = MsaRoutes.byNickname(nickname);
			submit(leaderboardId, (p == null ? MsaRoutes.newPlayer(nickname) : p).getLong("pId"), value);
		}
	}

	/** An achievement of the game; with targets it is progressive (target ids 1, 2, ...; a 0 leaves its id out, a gap). */
	public static synchronized void addAchievement(String idn, String category, int... targets) throws JSONException
	{
		JSONObject a = new JSONObject().put("idn", idn).put("ttl", idn).put("dscr", idn).put("img", "").put("h", 0)
				.put("hprg", targets.length > 0 ? 1 : 0).put("category", category);
		JSONArray mtgt = new JSONArray();
		for (int i = 0; i < targets.length; i++)
		{
			if (targets[i] > 0)
			{
				mtgt.put(new JSONObject().put("target_id", i + 1).put("value", targets[i]));
			}
		}
		achievements.put(idn, a.put("mtgt", mtgt));
	}

	/** The player's state of an achievement: {prg: [...], cmpl: 0|1, ci}, or null. */
	public static synchronized JSONObject playerAchievement(long pid, String idn)
	{
		Map<String, JSONObject> mine = playerAchievements.get(pid);
		return mine == null ? null : mine.get(idn);
	}

	/** The current tournament, ranked on the given leaderboard, with this many free games a player. */
	public static synchronized void setTournament(int tid, String leaderboardId, int freeGames) throws JSONException
	{
		tournament = new JSONObject().put("tid", tid).put("n", "Cup " + tid).put("dscr", "Cup " + tid).put("sd", "2030-01-01 00:00:00")
				.put("ed", "2030-01-31 00:00:00").put("nlt", "").put("lid", leaderboardId).put("img", "").put("fg", freeGames).put("diff", 86400);
		plays.clear();
	}

	/** {free games consumed, games played} of the player in the current tournament. */
	public static synchronized int[] plays(long pid)
	{
		return plays.containsKey(pid) ? plays.get(pid).clone() : new int[2];
	}

	/** Another player, who linked this Facebook id to the account. */
	public static synchronized void addFacebookPlayer(String nickname, String facebookId) throws JSONException
	{
		synchronized (MsaRoutes.class)
		{
			MsaRoutes.newPlayer(nickname).put("snsid", facebookId);
		}
	}

	/** The metrics events received, each as "evid value params". */
	public static synchronized List<String> metrics()
	{
		return new ArrayList<String>(metrics);
	}

	static boolean answers(String call)
	{
		return CALLS.contains(call);
	}

	static String leaderboardPrefix(String appId)
	{
		return appId + ".leaderboards.";
	}

	static synchronized String answer(String call, String[] parts, JSONObject in) throws JSONException
	{
		String appId = MsaRoutes.param(parts, "appid");
		long pid = MsaRoutes.param(parts, "pid").length() == 0 ? 0 : Long.parseLong(MsaRoutes.param(parts, "pid"));
		if (nextReplies.containsKey(call))
		{
			return nextReplies.remove(call);
		}
		switch (call)
		{
			case "GetLeaderboards":
				return new JSONObject().put("prfLdb", leaderboardPrefix(appId)).put("data", leaderboards(appId)).toString();
			case "GetLeaderboardData":
			{
				String id = MsaRoutes.param(parts, "leaderboard");
				List<Long> ranked = ranked(id);
				int offset = Integer.parseInt(MsaRoutes.param(parts, "offset"));
				int items = Integer.parseInt(MsaRoutes.param(parts, "items"));
				JSONArray page = new JSONArray();
				for (int i = offset; i < ranked.size() && i < offset + items; i++)
				{
					long p = ranked.get(i);
					page.put(new JSONObject().put("pid", p).put("usr", nickname(p)).put("v", scores.get(id).get(p)));
				}
				return new JSONObject().put("data", page).toString();
			}
			case "GetScoreAndRank":
			{
				JSONArray rows = new JSONArray();
				for (int[] row : myScores(MsaRoutes.param(parts, "leaderboard"), pid))
				{
					rows.put(new JSONObject().put("v", row[0]).put("rank", row[1]));
				}
				return new JSONObject().put("data", rows).toString();
			}
			case "SetLeaderboardData":
			{
				JSONObject result = new JSONObject();
				JSONArray sent = new JSONObject(decrypt(in)).getJSONArray("leaderboards");
				for (int i = 0; i < sent.length(); i++)
				{
					JSONObject s = sent.getJSONObject(i);
					submit(s.getString("leaderboard"), s.getLong("player_id"), s.getLong("value"));
				}
				for (int i = 0; i < sent.length(); i++)
				{
					JSONObject s = sent.getJSONObject(i);
					JSONArray rows = new JSONArray();
					for (int[] row : myScores(s.getString("leaderboard"), s.getLong("player_id")))
					{
						rows.put(new JSONObject().put("score", row[0]).put("rank", row[1]));
					}
					result.put(s.getString("leaderboard"), new JSONObject().put("scores", rows));
				}
				return MsaRoutes.encrypted(new JSONObject().put("data", result).toString());
			}
			case "GetAchievementsAndPlayerAchievements":
			{
				JSONObject d = new JSONObject();
				aggregateAchievements(d, pid);
				return new JSONObject().put("cts", 1).put("prfAch", "").put("data", d).toString();
			}
			case "SetAchievementData":
			{
				JSONArray changed = new JSONArray();
				JSONArray sent = in.getJSONArray("achievements");
				for (String idn : setAchievements(sent))
				{
					JSONObject a = playerAchievements.get(sent.getJSONObject(0).getLong("p_id")).get(idn);
					changed.put(new JSONObject().put("ach_id", idn).put("mprg", progress(a)).put("completed", a.getInt("cmpl"))
							.put("custom_info", a.getString("ci")));
				}
				return new JSONObject().put("data", changed).toString();
			}
			case "GetTournament":
				return new JSONObject().put("data", tournamentData(pid)).toString();
			case "GetTournamentFreeGames":
				freeGames(new JSONObject(decrypt(in)).getJSONArray("freeGames"));
				return MsaRoutes.encrypted(new JSONObject().put("data", new JSONObject().put("status", 1)).toString());
			case "GetAllFriends":
			{
				JSONArray list = new JSONArray();
				for (long f : friends.getOrDefault(pid, new ArrayList<Long>()))
				{
					list.put(new JSONObject().put("fid", f).put("usr", nickname(f)));
				}
				return new JSONObject().put("data", list).toString();
			}
			case "AddFaceBookFriends":
			{
				JSONArray added = new JSONArray();
				JSONArray ids = in.getJSONArray("facebook");
				synchronized (MsaRoutes.class)
				{
					for (int i = 0; i < ids.length(); i++)
					{
						for (JSONObject p : MsaRoutes.players.values())
						{
							if (ids.getJSONObject(i).getString("userid").equals(p.optString("snsid")) && p.getLong("pId") != pid)
							{
								friends.computeIfAbsent(pid, k -> new ArrayList<Long>()).add(p.getLong("pId"));
								added.put(new JSONObject().put("pid", p.getLong("pId")).put("usr", p.getString("nickname")));
							}
						}
					}
				}
				return new JSONObject().put("data", added).toString();
			}
			default:
				return MsaRoutes.error("Unknown call " + call);
		}
	}

	/** The queued parts of a Synchronize post that belong to these features. */
	static synchronized void synchronize(JSONObject in) throws JSONException
	{
		if (in.has("achievements"))
		{
			setAchievements(in.getJSONArray("achievements"));
		}
		if (in.has("leaderboards"))
		{
			JSONArray sent = new JSONArray(decrypt(in.getJSONObject("leaderboards")));
			for (int i = 0; i < sent.length(); i++)
			{
				JSONObject s = sent.getJSONObject(i);
				submit(s.getString("leaderboard"), s.getLong("player_id"), s.getLong("value"));
			}
		}
		if (in.has("freeGames"))
		{
			freeGames(new JSONArray(decrypt(in.getJSONObject("freeGames"))));
		}
		if (in.has("metrics"))
		{
			JSONArray events = in.getJSONObject("metrics").getJSONArray("data");
			for (int i = 0; i < events.length(); i++)
			{
				JSONObject e = events.getJSONObject(i);
				metrics.add(e.getString("evid") + " " + e.optString("value") + " " + e.optString("params"));
			}
		}
	}

	/** The start-up data of these features for the aggregate reply. */
	static synchronized void aggregate(JSONObject d, String appId, long pid) throws JSONException
	{
		aggregateAchievements(d, pid);
		d.put("leaderboards", leaderboards(appId));
		JSONObject mine = new JSONObject();
		for (String lid : leaderboards.keySet())
		{
			JSONArray rows = new JSONArray();
			for (int[] row : myScores(leaderboardPrefix(appId) + lid, pid))
			{
				rows.put(new JSONObject().put("v", row[0]).put("rank", row[1]));
			}
			mine.put(lid, rows);
		}
		d.put("ldbPlayerScores", mine);
		if (tournament != null)
		{
			d.put("tournament", tournamentData(pid));
		}
	}

	private static JSONArray leaderboards(String appId) throws JSONException
	{
		JSONArray list = new JSONArray();
		for (JSONObject lb : leaderboards.values())
		{
			Map<Long, Long> board = scores.get(leaderboardPrefix(appId) + lb.getString("lid"));
			list.put(new JSONObject(lb.toString()).put("countPlayers", board == null ? 0 : board.size()));
		}
		return list;
	}

	private static JSONObject definition(String leaderboardId)
	{
		String lid = leaderboardId.substring(leaderboardId.lastIndexOf('.') + 1);
		return leaderboards.containsKey(lid) ? leaderboards.get(lid) : new JSONObject();
	}

	/** A cumulative board adds the value sent (what the player scored since the last submit); others keep the best. */
	private static void submit(String leaderboardId, long pid, long value)
	{
		JSONObject lb = definition(leaderboardId);
		Map<Long, Long> board = scores.computeIfAbsent(leaderboardId, k -> new HashMap<Long, Long>());
		Long old = board.get(pid);
		if (old == null)
		{
			board.put(pid, value);
		}
		else if (lb.optInt("cumulative") == 1)
		{
			board.put(pid, old + value);
		}
		else
		{
			board.put(pid, lb.optInt("ord", 2) == 1 ? Math.min(old, value) : Math.max(old, value));
		}
	}

	private static List<Long> ranked(String leaderboardId)
	{
		Map<Long, Long> board = scores.getOrDefault(leaderboardId, new HashMap<Long, Long>());
		boolean ascending = definition(leaderboardId).optInt("ord", 2) == 1;
		List<Long> ranked = new ArrayList<Long>(board.keySet());
		ranked.sort((a, b) -> ascending ? Long.compare(board.get(a), board.get(b)) : Long.compare(board.get(b), board.get(a)));
		return ranked;
	}

	/** The player's {score, rank} rows: one for a cumulative board, else one a time scope (daily ... all time). */
	private static List<int[]> myScores(String leaderboardId, long pid)
	{
		List<int[]> rows = new ArrayList<int[]>();
		int rank = ranked(leaderboardId).indexOf(pid) + 1;
		if (rank > 0)
		{
			int[] row = { scores.get(leaderboardId).get(pid).intValue(), rank };
			for (int i = definition(leaderboardId).optInt("cumulative") == 1 ? 3 : 0; i < 4; i++)
			{
				rows.add(row);
			}
		}
		return rows;
	}

	private static String nickname(long pid)
	{
		synchronized (MsaRoutes.class)
		{
			JSONObject p = MsaRoutes.players.get(pid);
			return p == null ? "" : p.optString("nickname");
		}
	}

	private static void aggregateAchievements(JSONObject d, long pid) throws JSONException
	{
		JSONObject byCategory = new JSONObject();
		for (JSONObject a : achievements.values())
		{
			if (!byCategory.has(a.getString("category")))
			{
				byCategory.put(a.getString("category"), new JSONArray());
			}
			byCategory.getJSONArray(a.getString("category")).put(a);
		}
		JSONArray mine = new JSONArray();
		for (Map.Entry<String, JSONObject> e : playerAchievements.getOrDefault(pid, new HashMap<String, JSONObject>()).entrySet())
		{
			mine.put(new JSONObject().put("idn", e.getKey()).put("mprg", progress(e.getValue())).put("cmpl", e.getValue().getInt("cmpl"))
					.put("ci", e.getValue().getString("ci")));
		}
		d.put("achievements", byCategory).put("playerAchievements", mine);
	}

	/** Applies the entries {p_id, ach_id, progression, target_id?, completed, custom_info}; returns the ids changed. */
	private static List<String> setAchievements(JSONArray entries) throws JSONException
	{
		List<String> changed = new ArrayList<String>();
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject e = entries.getJSONObject(i);
			String idn = e.getString("ach_id");
			JSONObject def = achievements.get(idn);
			if (def == null)
			{
				continue;
			}
			JSONArray targets = def.getJSONArray("mtgt");
			JSONObject a = playerAchievements.computeIfAbsent(e.getLong("p_id"), k -> new HashMap<String, JSONObject>()).get(idn);
			if (a == null)
			{
				a = new JSONObject().put("prg", new JSONArray()).put("cmpl", 0).put("ci", "");
				for (int t = 0; t < targets.length(); t++)
				{
					a.getJSONArray("prg").put(0);
				}
				playerAchievements.get(e.getLong("p_id")).put(idn, a);
			}
			int target = e.optInt("target_id");
			boolean done = e.optInt("completed") == 1;
			if (target > 0 && target <= targets.length())
			{
				JSONArray prg = a.getJSONArray("prg");
				prg.put(target - 1, prg.getInt(target - 1) + e.getInt("progression"));
				done = true;
				for (int t = 0; t < targets.length(); t++)
				{
					done &= prg.getInt(t) >= targets.getJSONObject(t).getInt("value");
				}
			}
			if (done)
			{
				a.put("cmpl", 1);
			}
			a.put("ci", e.optString("custom_info"));
			if (!changed.contains(idn))
			{
				changed.add(idn);
			}
		}
		return changed;
	}

	private static JSONArray progress(JSONObject a) throws JSONException
	{
		JSONArray mprg = new JSONArray();
		JSONArray prg = a.getJSONArray("prg");
		for (int t = 0; t < prg.length(); t++)
		{
			mprg.put(new JSONObject().put("tgtid", t + 1).put("prg", prg.getInt(t)));
		}
		return mprg;
	}

	/** GetTournament's data: the tournament, the player's score and rank on its leaderboard, free games left and games played. */
	private static JSONObject tournamentData(long pid) throws JSONException
	{
		if (tournament == null)
		{
			return new JSONObject().put("tournament", new JSONObject());
		}
		int[] mine = plays(pid);
		int left = Math.max(0, tournament.getInt("fg") - mine[0]);
		List<int[]> score = myScores(tournament.getString("lid"), pid);
		return new JSONObject().put("tournament", new JSONObject(tournament.toString()).put("freeGames", left).put("secuntilupd", 3600))
				.put("score", score.isEmpty() ? JSONObject.NULL : new JSONObject().put("rank", score.get(0)[1]).put("v", score.get(0)[0]))
				.put("gamesPlayed", mine[1]).put("freeGames", left).put("cts_tour", 1);
	}

	/** Entries {tid, pid, step: free games consumed since the last report, gamesPlayed: games since then}. */
	private static void freeGames(JSONArray entries) throws JSONException
	{
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject e = entries.getJSONObject(i);
			if (tournament != null && e.getInt("tid") == tournament.getInt("tid"))
			{
				int[] mine = plays.computeIfAbsent(e.getLong("pid"), k -> new int[2]);
				mine[0] += e.getInt("step");
				mine[1] += e.getInt("gamesPlayed");
			}
		}
	}

	/** The plain text of an encrypted part {"i": hex IV, "v": hex AES/CBC/PKCS5}. */
	private static String decrypt(JSONObject part) throws JSONException
	{
		try
		{
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(System.getProperty(MsaRoutes.KEY_SETTING).getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(bytes(part.getString("i"))));
			return new String(c.doFinal(bytes(part.getString("v"))), StandardCharsets.UTF_8);
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new JSONException("cannot decrypt: " + e);
		}
	}

	private static byte[] bytes(String hex)
	{
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
