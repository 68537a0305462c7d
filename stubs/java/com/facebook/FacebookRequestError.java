package com.facebook;

/** Stand-in for the Facebook SDK 3.x error of a Graph request. */
public class FacebookRequestError
{
	private final String message;

	FacebookRequestError(String message)
	{
		this.message = message;
	}

	public String getErrorMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return message;
	}
}
