package garvolor.jtwitter;

import java.net.HttpURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;

/**
 * Stand-in for JTwitter's OAuth client (renamed JTwitter library): it signs each Twitter call
 * with the app's consumer key and the user's access token, through oauth-signpost.
 */
public class OAuthSignpostClient
{
	private final OAuthConsumer consumer;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret)
	{
		consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		consumer.setTokenWithSecret(accessToken, accessTokenSecret);
	}

	void sign(HttpURLConnection connection)
	{
		try
		{
			consumer.sign(connection);
		}
		catch (OAuthException e)
		{
			throw new TwitterException(e);
		}
	}
}
