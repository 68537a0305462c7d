package standin.server;

import com.vellafen.msalib.CrypterSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the publisher's push server (the "Push" URL of the kit's redirector, see
 * NuSdkRoutes): GET ?action=enable|disable&DevToken=id turns pushes on or off for that device id
 * (the game's session is required); the reply is AES hex text with the game key.
 */
public final class PushRoutes
{
	private static final Map<String, Boolean> devices = new ConcurrentHashMap<String, Boolean>();
	private static final List<String> requests = new ArrayList<String>();

	private PushRoutes()
	{
	}

	/** Adds the push path (after NuSdkRoutes.install) and forgets the known devices. */
	public static void install(final String gameKey) throws IOException
	{
		devices.clear();
		synchronized (requests)
		{
			requests.clear();
		}
		StandInServer.route("/nusdk/push", ex -> {
			String q = ex.getRequestURI().getRawQuery();
			q = (q == null) ? "" : URLDecoder.decode(q, StandardCharsets.UTF_8);
			synchronized (requests)
			{
				requests.add(q);
			}
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			String action = null, token = null;
			for (String pair : q.split("&"))
			{
				if (pair.startsWith("action="))
					action = pair.substring(7);
				else if (pair.startsWith("DevToken="))
					token = pair.substring(9);
			}
			if (cookies == null || !cookies.contains("UNITE_SESSID_" + NuSdkRoutes.GAME_ID + "=sess") || token == null || token.isEmpty()
				|| !("enable".equals(action) || "disable".equals(action)))
			{
				StandInServer.reply(ex, 400, "{}");
				return;
			}
			devices.put(token, "enable".equals(action));
			StringBuilder k = new StringBuilder(gameKey);
			while (k.length() < 16)
				k.append('0');
			StandInServer.reply(ex, 200, "text/plain", CrypterSession.encryptAES(k.substring(0, 16), "{\"status\":\"ok\"}").getBytes(StandardCharsets.UTF_8));
		});
	}

	/** Whether pushes are on for the device id (null when it never asked). */
	public static Boolean enabled(String token)
	{
		return devices.get(token);
	}

	/** The decoded queries of the push requests, in order. */
	public static List<String> requests()
	{
		synchronized (requests)
		{
			return new ArrayList<String>(requests);
		}
	}
}
