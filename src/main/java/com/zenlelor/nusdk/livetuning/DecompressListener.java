package com.zenlelor.nusdk.livetuning;

/** Progress of an unzip: each chunk written, its size and the total uncompressed size. */
public interface DecompressListener
{
	/**
	 * copiedSize is the size of this chunk only. The chunk array is reused for the next read, so
	 * copy it to keep it.
	 */
	void onProgressChanged(byte[] chunk, int copiedSize, long totalSize);
}
