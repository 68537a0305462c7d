package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.vellafen.msalib.CrypterSession;

import java.awt.image.BufferedImage;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the publisher's service kit servers: the service redirector (SDR), the event
 * server (UNITE.INIT with the session cookie, PUSH.CLICK), the alert window server and images.
 * Replies are AES hex text, as the kit's connections expect: SDR and INIT with the kit's init key,
 * the rest with the game key. The SDR address in the code is pointed here by the system property
 * "nusdk.sdr".
 */
public final class NuSdkRoutes
{
	public static final String INIT_KEY = "0123456789ABCDEF";
	public static final int GAME_ID = 77;

	private static String gameKey;
	private static final Map<Integer, String> alertGroups = new ConcurrentHashMap<Integer, String>();
	private static final List<String> requests = new ArrayList<String>();
	private static final AtomicInteger sessions = new AtomicInteger();
	private static volatile int initFailures;
	private static volatile int initsWithoutCookie;
	private static volatile CountDownLatch hold;

	private NuSdkRoutes()
	{
	}

	/** Adds the kit's paths, forgets earlier alerts, requests and failures; gives the base address. */
	public static String install(String theGameKey) throws IOException
	{
		final String base = StandInServer.start();
		gameKey = theGameKey;
		alertGroups.clear();
		synchronized (requests)
		{
			requests.clear();
		}
		initFailures = 0;
		initsWithoutCookie = 0;
		hold = null;
		StandInServer.route("/nusdk/sdr", ex -> {
			record(ex, "");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (q.get("appID") == null || q.get("devID") == null)
			{
				StandInServer.reply(ex, 400, "{}");
				return;
			}
			String services = "";
			String[][] kinds = { { "Register Event", "event" }, { "Alert Window", "naw" }, { "Live Tuning", "nlt" }, { "Push", "push" }, { "Ad-Bar", "adbar" } };
			for (String[] k : kinds)
				services += (services.isEmpty() ? "" : ",") + "{\"service_type\":\"" + k[0] + "\",\"url\":\"" + base + "/nusdk/" + k[1] + "\"}";
			encrypted(ex, INIT_KEY, "{\"game_id\":" + GAME_ID + ",\"admobid\":\"standin-admob\",\"liveGame\":0,\"services\":[" + services + "]}");
		});
		StandInServer.route("/nusdk/event", ex -> {
			String body = StandInServer.body(ex);
			record(ex, body);
			Map<String, String> form = query(body.isEmpty() ? ex.getRequestURI().getRawQuery() : body);
			if ("UNITE.INIT".equals(form.get("type")))
			{
				CountDownLatch h = hold;
				if (h != null)
					try
					{
						h.await(20, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				if (initsWithoutCookie > 0 && initsWithoutCookie-- > 0)
					ex.getResponseHeaders().add("Set-Cookie", "UNITE_SESSID_" + form.get("values[game_id]") + "=; Max-Age=0; Path=/");
				else if (initFailures > 0 && initFailures-- > 0)
				{
					StandInServer.reply(ex, 500, "{}");
					return;
				}
				else
					ex.getResponseHeaders().add("Set-Cookie", "UNITE_SESSID_" + form.get("values[game_id]") + "=sess" + sessions.incrementAndGet() + "; Path=/");
				encrypted(ex, INIT_KEY, "{}");
			}
			else if (hasSession(ex))
				encrypted(ex, gameKey, "{}");
			else
				StandInServer.reply(ex, 403, "{}");
		});
		StandInServer.route("/nusdk/naw", ex -> {
			record(ex, "");
			if (!hasSession(ex))
			{
				StandInServer.reply(ex, 403, "[]");
				return;
			}
			String group = query(ex.getRequestURI().getRawQuery()).get("awid");
			String alerts = (group == null) ? null : alertGroups.get(Integer.valueOf(group));
			encrypted(ex, gameKey, (alerts == null) ? "[]" : alerts.replace("$BASE", base));
		});
		StandInServer.route("/nusdk/img/", ex -> {
			record(ex, "");
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			int colour = 0x305080 + (ex.getRequestURI().getPath().hashCode() & 0x3f3f3f);
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++)
					img.setRGB(x, y, colour);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			StandInServer.reply(ex, 200, "image/png", png.toByteArray());
		});
		System.setProperty("nusdk.sdr", base + "/nusdk/sdr");
		return base;
	}

	/** The alerts (a JSON array; "$BASE" stands for the server's address) of an alert group. */
	public static void setAlerts(int group, String jsonArray)
	{
		alertGroups.put(group, jsonArray);
	}

	/** After those without a session, the next n INIT calls fail with status 500. */
	public static void failInits(int n)
	{
		initFailures = n;
	}

	/** The next n INIT calls answer without a session (the session cookie is expired). */
	public static void initsWithoutCookie(int n)
	{
		initsWithoutCookie = n;
	}

	/** INIT calls wait (the core stays uninitialised) until releaseInits(). */
	public static void holdInits()
	{
		hold = new CountDownLatch(1);
	}

	public static void releaseInits()
	{
		CountDownLatch h = hold;
		if (h != null)
			h.countDown();
	}

	/** "METHOD path?query body" of each request, in order. */
	public static List<String> requests()
	{
		synchronized (requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	private static void record(HttpExchange ex, String body)
	{
		String q = ex.getRequestURI().getRawQuery();
		synchronized (requests)
		{
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (q == null ? "" : "?" + URLDecoder.decode(q, StandardCharsets.UTF_8)) + (body.isEmpty() ? "" : " " + URLDecoder.decode(body, StandardCharsets.UTF_8)));
		}
	}

	private static boolean hasSession(HttpExchange ex)
	{
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		return cookies != null && cookies.contains("UNITE_SESSID_" + GAME_ID + "=sess");
	}

	private static void encrypted(HttpExchange ex, String key, String json) throws IOException
	{
		StringBuilder k = new StringBuilder(key);
		while (k.length() < 16)
			k.append('0');
		StandInServer.reply(ex, 200, "text/plain", CrypterSession.encryptAES(k.substring(0, 16), json).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null)
			return m;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
