package com.facebook;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Part of the Facebook SDK 3.x stand-in: the one way its requests and dialogs reach Facebook.
 * Facebook's servers are not reached from here: the base URL (ending in "/") comes from the
 * system property "standin.facebook.graph", a stand-in server on this machine; without it every
 * call fails.
 */
public final class GraphService
{
	public static final String BASE_PROPERTY = "standin.facebook.graph";

	private GraphService()
	{
	}

	/** GETs base + path with the parameters and the access token; the body, or an IOException. */
	public static String get(String path, Bundle params, String accessToken) throws IOException
	{
		String base = System.getProperty(BASE_PROPERTY);
		if (base == null)
		{
			throw new IOException("Facebook is not reachable");
		}
		StringBuilder url = new StringBuilder(base).append(path).append("?access_token=")
				.append(URLEncoder.encode(accessToken != null ? accessToken : "", "UTF-8"));
		if (params != null)
		{
			for (String key : params.keySet())
			{
				Object v = params.get(key);
				url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(v != null ? v.toString() : "", "UTF-8"));
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
		c.setConnectTimeout(15000);
		int code = c.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + code + ": " + read(c.getErrorStream()));
		}
		return read(c.getInputStream());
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
