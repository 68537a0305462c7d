package com.zenlelor.nusdk.core;

/** An error the kit reports to its listener. */
public class NuError
{
	public String details;

	public NuError()
	{
		this("");
	}

	public NuError(String details)
	{
		this.details = details;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ": " + details;
	}
}
