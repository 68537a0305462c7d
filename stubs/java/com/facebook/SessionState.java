package com.facebook;

/** Stand-in for the Facebook SDK 3.x session states. */
public enum SessionState
{
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened()
	{
		return this == OPENED;
	}

	public boolean isClosed()
	{
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
