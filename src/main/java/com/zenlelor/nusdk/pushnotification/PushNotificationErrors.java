/*
 * An error type raised when push notifications cannot be initialized, carrying the given details
 * text.
 */
package com.zenlelor.nusdk.pushnotification;

import com.zenlelor.nusdk.core.NuError;

/** Errors of the push notifications. */
public class PushNotificationErrors
{
	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(details);
		}
	}
}
