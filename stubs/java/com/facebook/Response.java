package com.facebook;

/** Stand-in for the Facebook SDK 3.x response of a Graph request: its error, or none. */
public class Response
{
	private final FacebookRequestError error;

	Response(FacebookRequestError error)
	{
		this.error = error;
	}

	public FacebookRequestError getError()
	{
		return error;
	}
}
