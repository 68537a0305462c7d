package garvolor.jtwitter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for JTwitter's client (renamed JTwitter library): setStatus posts a status update,
 * signed by the OAuth client. Twitter's own service is not reached from here: the API base URL
 * (ending in "/") comes from the system property "standin.twitter.api", a stand-in server on
 * this machine; without it, or when the service refuses, setStatus throws TwitterException.
 */
public class Twitter
{
	public static final String API_PROPERTY = "standin.twitter.api";

	private final String name;
	private final OAuthSignpostClient client;

	public Twitter(String name, OAuthSignpostClient client)
	{
		this.name = name;
		this.client = client;
	}

	/**
	 * Unlike JTwitter's setStatus, which returns the posted Status, this stub returns nothing.
	 */
	public void setStatus(String status)
	{
		String base = System.getProperty(API_PROPERTY);
		if (base == null)
		{
			throw new TwitterException("no Twitter service");
		}
		try
		{
			URL url = new URL(base + "statuses/update.json?status=" + URLEncoder.encode(status, "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("POST");
			c.setConnectTimeout(15000);
			client.sign(c);
			c.setDoOutput(true);
			c.getOutputStream().close();
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new TwitterException("status update refused: " + code + " " + read(c.getErrorStream()));
			}
			read(c.getInputStream());
		}
		catch (IOException e)
		{
			throw new TwitterException(e);
		}
	}

	private static String read(InputStream in) throws IOException
	{
		if (in == null)
		{
			return "";
		}
		try (InputStream body = in)
		{
			return new String(body.readAllBytes(), "UTF-8");
		}
	}
}
