package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.vellafen.msalib.CrypterSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's live tuning server (the "Live Tuning" URL of the kit's redirector,
 * see NuSdkRoutes) and its file host. The live tuning path answers a POST (json = the files and
 * packs the game holds, appver, trigger) with the update description the test set, less the COPY
 * commands of files the game already holds with the same CRC and the packs it holds at that
 * version or later; the reply is AES hex text with the game key. Files are served plain.
 */
public final class LiveTuningRoutes
{
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private static final List<String> posts = new ArrayList<String>();
	private static volatile String update;
	private static volatile String gameKey;
	private static volatile int updateStatus = 200;
	private static volatile int fileStatus = 200;
	private static volatile CountDownLatch hold;

	private LiveTuningRoutes()
	{
	}

	/** Adds the paths (after NuSdkRoutes.install), forgets earlier updates, files and failures. */
	public static String install(String theGameKey) throws IOException
	{
		final String base = StandInServer.start();
		gameKey = theGameKey;
		update = null;
		files.clear();
		updateStatus = 200;
		fileStatus = 200;
		hold = null;
		synchronized (posts)
		{
			posts.clear();
		}
		StandInServer.route("/nusdk/nlt", ex -> {
			Map<String, String> form = form(StandInServer.body(ex));
			synchronized (posts)
			{
				posts.add(form.toString());
			}
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			if (cookies == null || !cookies.contains("UNITE_SESSID_" + NuSdkRoutes.GAME_ID + "=sess"))
			{
				StandInServer.reply(ex, 403, "{}");
				return;
			}
			if (updateStatus != 200)
			{
				StandInServer.reply(ex, updateStatus, "{}");
				return;
			}
			String reply;
			try
			{
				reply = pending(form, base);
			}
			catch (JSONException e)
			{
				StandInServer.reply(ex, 400, "{}");
				return;
			}
			StringBuilder k = new StringBuilder(gameKey);
			while (k.length() < 16)
				k.append('0');
			StandInServer.reply(ex, 200, "text/plain", CrypterSession.encryptAES(k.substring(0, 16), reply).getBytes(StandardCharsets.UTF_8));
		});
		StandInServer.route("/nusdk/nltfile/", ex -> {
			CountDownLatch h = hold;
			if (h != null)
			{
				try
				{
					h.await();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
			byte[] data = files.get(ex.getRequestURI().getPath().substring("/nusdk/nltfile/".length()));
			if (data == null || fileStatus != 200)
				StandInServer.reply(ex, data == null ? 404 : fileStatus, "{}");
			else
				StandInServer.reply(ex, 200, "application/octet-stream", data);
		});
		return base;
	}

	/** The update description ({"appver","file":[cmd],"pack":[{name,version,file}]}); "$BASE" is the server. */
	public static void setUpdate(String json)
	{
		update = json;
	}

	/** Serves the bytes at $BASE/nusdk/nltfile/name. */
	public static void putFile(String name, byte[] data)
	{
		files.put(name, data);
	}

	/** The status of the next replies of the live tuning path (200 = normal). */
	public static void setUpdateStatus(int status)
	{
		updateStatus = status;
	}

	/** The status of the file downloads (200 = normal). */
	public static void setFileStatus(int status)
	{
		fileStatus = status;
	}

	/** Downloads wait until releaseDownloads(). */
	public static void holdDownloads()
	{
		hold = new CountDownLatch(1);
	}

	public static void releaseDownloads()
	{
		CountDownLatch h = hold;
		hold = null;
		if (h != null)
			h.countDown();
	}

	/** The forms posted to the live tuning path, in order. */
	public static List<String> posts()
	{
		synchronized (posts)
		{
			return new ArrayList<String>(posts);
		}
	}

	public static long crc(byte[] data)
	{
		CRC32 c = new CRC32();
		c.update(data);
		return c.getValue();
	}

	/** A zip of the named entries. */
	public static byte[] zip(Map<String, byte[]> entries) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out))
		{
			for (Map.Entry<String, byte[]> e : entries.entrySet())
			{
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** The update less what the game reports it holds. */
	private static String pending(Map<String, String> form, String base) throws JSONException
	{
		String appver = form.get("appver");
		String set = update;
		if (set == null)
			return "{\"update\":{\"appver\":\"" + (appver == null || appver.isEmpty() ? "1" : appver) + "\",\"file\":[],\"pack\":[]}}";
		JSONObject held = new JSONObject(form.containsKey("json") ? form.get("json") : "{}");
		Map<String, Long> heldFiles = new HashMap<String, Long>();
		JSONArray hf = held.optJSONArray("file");
		for (int i = 0; hf != null && i < hf.length(); i++)
			heldFiles.put(hf.getJSONObject(i).getString("pack") + "/" + hf.getJSONObject(i).getString("name"), hf.getJSONObject(i).getLong("crc"));
		Map<String, Integer> heldPacks = new HashMap<String, Integer>();
		JSONArray hp = held.optJSONArray("pack");
		for (int i = 0; hp != null && i < hp.length(); i++)
			heldPacks.put(hp.getJSONObject(i).getString("name"), hp.getJSONObject(i).getInt("version"));

		JSONObject all = new JSONObject(set.replace("$BASE", base));
		JSONObject upd = all.getJSONObject("update");
		JSONArray keep = new JSONArray();
		JSONArray cmds = upd.getJSONArray("file");
		for (int i = 0; i < cmds.length(); i++)
		{
			JSONObject cmd = cmds.getJSONObject(i);
			Long crc = heldFiles.get("/" + cmd.optString("dest"));
			if (!("COPY".equals(cmd.getString("command")) && crc != null && crc == cmd.optLong("crc")))
				keep.put(cmd);
		}
		upd.put("file", keep);
		JSONArray packs = new JSONArray();
		JSONArray offered = upd.getJSONArray("pack");
		for (int i = 0; i < offered.length(); i++)
		{
			JSONObject p = offered.getJSONObject(i);
			Integer v = heldPacks.get(p.getString("name"));
			if (v == null || v < Integer.parseInt(p.getString("version")))
				packs.put(p);
		}
		upd.put("pack", packs);
		return all.toString();
	}

	private static Map<String, String> form(String raw)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
