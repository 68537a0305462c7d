package com.vellafen.msalib.clientCache;

/**
 * One key/value item of the web client's data cache (table client_cache).
 */
public class MsaClientCache {

	private String m_key;
	private String m_value;

	/**
	 * Key and value are kept as given, with no null check.
	 */
	public MsaClientCache(String key, String value) {
		m_key = key;
		m_value = value;
	}

	public String getKey() {
		return m_key;
	}

	public String getValue() {
		return m_value;
	}
}
