package com.zenlelor.nusdk.core;

/** Events of the core. */
public class CoreEvents
{
	/** The core got its servers and its session. */
	public static class CoreInitSuccess extends NuNotifyEvent
	{
	}
}
