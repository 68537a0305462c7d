package com.zenlelor.nusdk.core;

/** Receives the kit's errors and events. */
public interface NuListener
{
	void onError(NuError error);

	void onNotify(NuNotifyEvent event);
}
