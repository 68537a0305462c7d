/*
 * Groups the core's error kinds as NuError subclasses; NetworkUnavailable and the no-argument
 * Initialize carry fixed details text.
 */
package com.zenlelor.nusdk.core;

/** Errors of the core. */
public class CoreErrors
{
	public static class InternalException extends NuError
	{
		/**
		 * The constructor does not set this field, so it stays null until it is assigned.
		 */
		public Exception e;

		public InternalException(String details)
		{
			super(details);
		}
	}

	public static class NetworkUnavailable extends NuError
	{
		public NetworkUnavailable()
		{
			super("Network unavailable");
		}
	}

	public static class Initialize extends NuError
	{
		public Initialize()
		{
			super("Core initialization failed");
		}

		public Initialize(String details)
		{
			super(details);
		}
	}
}
