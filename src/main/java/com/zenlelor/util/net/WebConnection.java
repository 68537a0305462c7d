package com.zenlelor.util.net;

import com.vellafen.msalib.CrypterSession;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.util.log.UtilLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * One HTTP connection of the service kit, run on a worker thread: send a request, wait for it,
 * then read the error and the body. Cookies go to one store shared by all connections and are sent
 * with every request. With encryption on, the reply body is AES hex text (key of 16 characters)
 * that is decrypted here; requests and downloads go plain.
 */
public class WebConnection
{
	/** getError() when the last request succeeded. */
	public static final int NO_ERROR = -1;
	/**
	 * Applies to the connect and to each read, so a download that stalls fails after 30 s without
	 * data.
	 */
	private static final int TIMEOUT_MS = 30000;
	/**
	 * Static and keyed by name, so a later cookie with the same name replaces the earlier one.
	 * Every access locks on this map.
	 */
	private static final Map<String, HttpCookie> cookies = new LinkedHashMap<String, HttpCookie>();

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private boolean bEncryption = false;
	private String strKey = null;
	private WebConnectionListener listener = null;

	private Thread worker = null;
	/**
	 * The volatile fields are written on the worker thread and read by the caller. current lets
	 * stopConnection reach the live connection.
	 */
	private volatile HttpURLConnection current = null;
	private volatile int nError = NO_ERROR;
	private volatile String strBody = null;
	private volatile String strErrorDetails = null;
	private volatile long lastCrc = 0;
	private volatile boolean bPaused = false;
	private volatile boolean bStopped = false;

	public void enableEncryption(boolean enable)
	{
		bEncryption = enable;
	}

	/** Keys are used as 16 characters: shorter ones are padded with '0', longer ones cut. */
	public void setEncryptionKey(String key)
	{
		if (key == null)
		{
			strKey = null;
			return;
		}
		// For example, "abc" becomes "abc0000000000000", and a 20-character key keeps its first
		// 16.
		StringBuilder k = new StringBuilder(key);
		while (k.length() < 16)
			k.append('0');
		strKey = k.substring(0, 16);
	}

	public void addHeader(String name, String value)
	{
		if (name != null && value != null)
			headers.put(name, value);
	}

	/** The kit's user agent and its session cookie. */
	public void addUniteInitHeader()
	{
		addHeader("User-Agent", NuCore.getUserAgent());
		if (NuCore.getSessionId() != null)
		{
			// The cookie is named after the game id and goes into the shared store, so every
			// connection sends it.
			HttpCookie c = new HttpCookie("UNITE_SESSID_" + NuCore.getGameId(), NuCore.getSessionId());
			synchronized (cookies)
			{
				cookies.put(c.getName(), c);
			}
		}
	}

	public void setWebConnectionListener(WebConnectionListener l)
	{
		listener = l;
	}

	/** A cookie of the shared store, or null. */
	public Cookie getCookie(String name)
	{
		HttpCookie c;
		synchronized (cookies)
		{
			c = cookies.get(name);
		}
		// A copy with only the name and value. No other attributes are carried over.
		return (c == null) ? null : new BasicClientCookie(c.getName(), c.getValue());
	}

	/** GET, on a worker thread. */
	public void sendRequest(String url)
	{
		start(url, null, null, 0);
	}

	/** POST of a form, on a worker thread. */
	public void sendRequest(String url, String[] keys, String[] values)
	{
		StringBuilder form = new StringBuilder();
		// Keys and values are paired by index, so values needs at least as many entries as keys. A
		// null value is sent as an empty field.
		for (int i = 0; keys != null && i < keys.length; i++)
		{
			if (form.length() > 0)
				form.append('&');
			// Both sides are URL-encoded as UTF-8: "a b" becomes "a+b".
			form.append(URLEncoder.encode(keys[i], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(values[i] == null ? "" : values[i], StandardCharsets.UTF_8));
		}
		// Even with no fields the form is non-null, so the request is still a POST with an empty
		// body.
		start(url, form.toString(), null, 0);
	}

	/** GET of a file into out (closed at the end); progress to the listener; CRC32 in getLastCrc(). */
	public void downloadFile(String url, OutputStream out, long size)
	{
		start(url, null, out, size);
	}

	/** Waits with no limit; null when the request succeeded. */
	public NuError waitForServerResponse()
	{
		return waitForServerResponse(-1);
	}

	/** Waits up to ms milliseconds (-1 = no limit); null when the request succeeded. */
	public NuError waitForServerResponse(int ms)
	{
		// The worker is read once, and join waits for that thread only.
		Thread t = worker;
		if (t != null)
		{
			try
			{
				if (ms < 0)
					t.join();
				else
					t.join(ms);
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is restored for the caller. A worker that is still alive is
				// then reported as a timeout.
				Thread.currentThread().interrupt();
			}
			// Only the wait ends here; the worker keeps running the request.
			if (t.isAlive())
				return new NuError("Timeout waiting for the server");
		}
		// When url was null there is no worker, and the failure recorded by start is returned.
		return (nError == NO_ERROR) ? null : new NuError(strErrorDetails);
	}

	/** NO_ERROR (-1), the HTTP status of a refused request, or 0 when no reply came. */
	public int getError()
	{
		return nError;
	}

	public String getResponseBody()
	{
		return strBody;
	}

	public long getLastCrc()
	{
		return lastCrc;
	}

	public void pauseConnection()
	{
		bPaused = true;
	}

	public void resumeConnection()
	{
		bPaused = false;
	}

	public void stopConnection()
	{
		bStopped = true;
		bPaused = false;
		HttpURLConnection c = current;
		if (c != null)
			c.disconnect();
	}

	private void start(final String url, final String form, final OutputStream out, final long size)
	{
		// The previous body and error are cleared. lastCrc keeps its old value until a body has
		// been read in full.
		nError = NO_ERROR;
		strBody = null;
		strErrorDetails = null;
		// start resets the stop flag, so a stop made before a request has no effect on it.
		bStopped = false;
		if (url == null)
		{
			// This fails on the caller's thread, so the listener hears onError(0) there and not on
			// a worker.
			fail(0, "No server address", out);
			worker = null;
			return;
		}
		worker = new Thread("WebConnection")
		{
			@Override
			public void run()
			{
				transfer(url, form, out, size);
			}
		};
		worker.start();
	}

	private void transfer(String url, String form, OutputStream out, long size)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			current = conn;
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// Headers stay on this object and are sent with every later request.
			for (Map.Entry<String, String> h : headers.entrySet())
				conn.setRequestProperty(h.getKey(), h.getValue());
			String cookieHeader = cookieHeader();
			if (cookieHeader.length() > 0)
				conn.setRequestProperty("Cookie", cookieHeader);
			if (form != null)
			{
				// Only a form makes the request a POST. Downloads and plain requests stay GET.
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream body = conn.getOutputStream())
				{
					body.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Cookies are kept from every reply, error statuses included, before the status is
			// checked.
			int status = conn.getResponseCode();
			// The status line has a null key. equalsIgnoreCase returns false for it.
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
					keepCookies(h.getValue());
			// A status of 400 or above becomes the error code that getError returns.
			if (status >= 400)
			{
				fail(status, "HTTP " + status + " from " + url, out);
				return;
			}
			CRC32 crc = new CRC32();
			ByteArrayOutputStream mem = new ByteArrayOutputStream();
			OutputStream sink = (out != null) ? out : mem;
			byte[] buf = new byte[8192];
			try (InputStream in = conn.getInputStream())
			{
				for (int n; (n = in.read(buf)) != -1;)
				{
					// The loop pauses after a chunk arrives and before it is written, polling
					// every 50 ms. A stop also ends the pause.
					while (bPaused && !bStopped)
						Thread.sleep(50);
					// The stop goes through the catch below, so it reports status 0 and closes
					// out.
					if (bStopped)
						throw new IOException("Connection stopped");
					sink.write(buf, 0, n);
					crc.update(buf, 0, n);
					// Progress is reported for downloads only. buf is reused for the next chunk,
					// so its first n bytes are valid only during the call.
					if (out != null && listener != null)
						listener.onDownloadedData(this, buf, n, size);
				}
			}
			// The CRC32 covers the raw received bytes, taken before any decryption.
			lastCrc = crc.getValue();
			if (out != null)
			{
				// out is closed on success as well, so the caller must not write to it again.
				out.close();
				return;
			}
			String body = new String(mem.toByteArray(), StandardCharsets.UTF_8);
			// An empty body skips decryption and is stored as empty text.
			if (bEncryption && strKey != null && body.length() > 0)
			{
				// Whitespace around the hex text is trimmed so a trailing line break does not
				// reach the decrypter.
				String plain = CrypterSession.decryptAES(strKey, body.trim());
				if (plain == null)
				{
					fail(0, "Reply cannot be decrypted", null);
					return;
				}
				body = plain;
			}
			strBody = body;
		}
		catch (Exception e)
		{
			// Any exception, a timeout or a stop included, reports status 0. waitForServerResponse
			// turns that into a NuError.
			fail(0, e.getClass().getSimpleName() + ": " + e.getMessage(), out);
		}
		finally
		{
			// Cleared before the disconnect, so a later stopConnection finds no connection.
			current = null;
			if (conn != null)
				conn.disconnect();
		}
	}

	private void fail(int status, String details, OutputStream out)
	{
		UtilLog.d("WebConnection", details);
		// A status of 0 still differs from NO_ERROR (-1), so a missing reply counts as a failure.
		nError = status;
		strErrorDetails = details;
		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (IOException ignored)
			{
				// the stream is given up anyway
			}
		}
		// Runs on whichever thread failed: the worker, or the caller when url was null.
		if (listener != null)
			listener.onError(status);
	}

	private static String cookieHeader()
	{
		StringBuilder s = new StringBuilder();
		synchronized (cookies)
		{
			for (HttpCookie c : cookies.values())
			{
				if (s.length() > 0)
					s.append("; ");
				// Only name=value pairs are sent, for example "a=1; b=2".
				s.append(c.getName()).append('=').append(c.getValue());
			}
		}
		return s.toString();
	}

	private static void keepCookies(List<String> setCookies)
	{
		if (setCookies == null)
			return;
		synchronized (cookies)
		{
			for (String header : setCookies)
			{
				for (HttpCookie c : HttpCookie.parse(header))
				{
					// Max-Age 0 deletes the cookie. An unset Max-Age is -1, so session cookies are
					// kept.
					if (c.getMaxAge() == 0)
						cookies.remove(c.getName());
					else
						cookies.put(c.getName(), c);
				}
			}
		}
	}
}
