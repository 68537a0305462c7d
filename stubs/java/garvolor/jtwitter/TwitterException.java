package garvolor.jtwitter;

/** Stand-in for JTwitter's exception (renamed JTwitter library): a failed Twitter call. */
public class TwitterException extends RuntimeException
{
	public TwitterException(String message)
	{
		super(message);
	}

	public TwitterException(Exception cause)
	{
		super(cause);
	}
}
