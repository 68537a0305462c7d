/*
 * Groups the alert window's error kinds as NuError subclasses, each of which only hands its
 * details text to NuError.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;

/** Errors of the alert window. */
public class AlertWindowErrors
{
	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(details);
		}
	}

	public static class InvalidParameter extends NuError
	{
		public InvalidParameter(String details)
		{
			super(details);
		}
	}

	public static class AlertError extends NuError
	{
		public AlertError(String details)
		{
			super(details);
		}
	}
}
