/*
 * Keeps one shared key-to-string cache in the local database through an SQL data manager. A read
 * returns the stored row for a key or null. A write first removes the key and then sets it. A
 * removal deletes the key's row.
 */
package com.vellafen.msalib.clientCache;

import com.vellafen.msalib.MsaDataManager;

import java.util.List;

public class MsaClientCacheManager {
	private static MsaClientCacheManager sharedInstance;
	
	MsaDataManager<MsaClientCache> m_localDM;
	
	private MsaClientCacheManager() {
		m_localDM = new MsaClientSqlManager();
	}
	
	public static synchronized MsaClientCacheManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new MsaClientCacheManager();
		}
		
		return sharedInstance;
	}
	
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}
	
	/**
	 * When the first lookup finds a row, the item returned comes from a second loadAll query on
	 * the same key, not from the list already loaded.
	 */
	public MsaClientCache getItem(String key) {
		MsaClientCache item = null;
		List<MsaClientCache> items = m_localDM.loadAll(key);
		
		if (items != null && items.size() != 0) {
			item = m_localDM.loadAll(key).get(0);
		}
		
		return item;
	}
	
	public void setItem(String key, String value) {
		MsaClientCache item = new MsaClientCache(key, value);
		m_localDM.save(item, MsaDataManager.REMOVE_CLIENT_CACHED_ITEM);
		
		// The remove runs first, then the set. The set also deletes before inserting, so the key
		// ends up with one row.
		m_localDM.save(item, MsaDataManager.SET_CLIENT_CACHED_ITEM);
	}
	
	public void removeItem(String key) {
		// Only the key of this item is used by the remove action, so its value never reaches the
		// database.
		MsaClientCache item = new MsaClientCache(key, "");
		m_localDM.save(item, MsaDataManager.REMOVE_CLIENT_CACHED_ITEM);
	}
	
}
