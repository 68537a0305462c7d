package com.zenlelor.util.net;

/** Hears a download's progress and a connection's failure (on the connection's own thread). */
public interface WebConnectionListener
{
	/**
	 * data is reused after the call, and only its first copiedSize bytes are valid.
	 */
	void onDownloadedData(WebConnection conn, byte[] data, int copiedSize, long totalSize);

	void onError(int status);
}
