package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's tokens and receipt server: requestWallet.php and processOffer.php under
 * /tokens/. Each request's MD5 signature is checked as the game makes it (its fields in order, then
 * the salt); a user's wallet is kept in memory: the gift offer adds tokens, the use offer takes its
 * amount, a receipt (already hashed by the game) adds its amount. Replies are the wallet as JSON,
 * which the game hands to the engine as it is. The engine's server address setting
 * "standin.tokens.server" is pointed here.
 */
public final class TokensRoutes
{
	public static final String SALT = "SIGNATURE_SALT_PLACEHOLDER";
	public static final int GIFT_OFFER = 125;
	public static final int USE_OFFER = 126;
	public static final int GIFT_TOKENS = 10;

	private static final Map<String, Integer> wallets = new ConcurrentHashMap<String, Integer>();

	private TokensRoutes()
	{
	}

	/** Adds the paths, empties the wallets and points the engine's setting here. */
	public static void install() throws IOException
	{
		wallets.clear();
		StandInServer.route("/tokens/", TokensRoutes::answer);
		System.setProperty("standin.tokens.server", StandInServer.start() + "/tokens/");
	}

	private static void answer(HttpExchange ex) throws IOException
	{
		String page = ex.getRequestURI().getPath().substring("/tokens/".length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String user = q.get("ext_user_id");
		boolean wallet = page.equals("requestWallet.php");
		if (!wallet && !page.equals("processOffer.php") || user == null || q.get("offer_id") == null && !wallet)
		{
			StandInServer.reply(ex, 404, "{\"error\":\"no such request\"}");
			return;
		}
		String receipt = q.get("receipt");
		String amount = q.get("amount");
		if (receipt != null && "0".equals(amount))
		{
			amount = null; // a receipt's zero amount is not signed
		}
		if (receipt != null && receipt.isEmpty())
		{
			StandInServer.reply(ex, 400, "{\"error\":\"no receipt\"}");
			return;
		}
		String signed = q.get("app_id") + q.get("app_id_type") + user + q.get("ext_user_id_type") + orEmpty(q.get("offer_id"))
				+ orEmpty(receipt) + orEmpty(amount) + orEmpty(q.get("sandbox")) + SALT;
		if (!md5(signed).equals(q.get("sig")))
		{
			StandInServer.reply(ex, 403, "{\"error\":\"bad signature\"}");
			return;
		}
		int change = 0;
		if (receipt != null)
		{
			change = amount == null ? 0 : Integer.parseInt(amount);
		}
		else if (!wallet)
		{
			int offer = Integer.parseInt(q.get("offer_id"));
			change = offer == GIFT_OFFER ? GIFT_TOKENS : offer == USE_OFFER ? -Integer.parseInt(amount) : 0;
		}
		int balance = wallets.merge(user, change, Integer::sum);
		StandInServer.reply(ex, 200, "{\"success\":true,\"balance\":" + balance + "}");
	}

	private static String orEmpty(String s)
	{
		return s == null ? "" : s;
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
		{
			for (String kv : raw.split("&"))
			{
				int eq = kv.indexOf('=');
				if (eq > 0)
				{
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String md5(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
