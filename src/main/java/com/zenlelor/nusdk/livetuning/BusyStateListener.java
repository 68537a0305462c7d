package com.zenlelor.nusdk.livetuning;

/** The busy-state screen's end: closed after confirming, or cancelled with BACK. */
public interface BusyStateListener
{
	/**
	 * onClose follows the confirm button; onCancel follows BACK.
	 */
	void onClose();

	void onCancel();
}
