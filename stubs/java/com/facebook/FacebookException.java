package com.facebook;

/** Stand-in for the Facebook SDK 3.x exception. */
public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
