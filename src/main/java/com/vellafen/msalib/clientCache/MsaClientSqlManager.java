/*
 * Stores client cache entries in an SQLite table with a text primary key, and the table is created
 * when the class is loaded. Only key lookup and single-item set or remove are implemented; every
 * other data manager method throws UnsupportedOperationException. Each statement goes through
 * MsaSqlClient.execSql. The cursor it returns is moved to its first row and closed, and a null
 * cursor becomes RESULT_ERROR.
 */
package com.vellafen.msalib.clientCache;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.data.MsaSqlClient;

import java.util.ArrayList;
import java.util.List;

public class MsaClientSqlManager implements MsaDataManager<MsaClientCache> {
	public static final String SQL_CREATE_CLIENT_CACHE = "CREATE TABLE IF NOT EXISTS client_cache(`key` TEXT PRIMARY KEY, `value` TEXT NOT NULL)";
	public static final String SQL_SELECT_CLIENT_CACHE = "SELECT `key`, `value` FROM client_cache WHERE `key` = ?";
	public static final String SQL_INSERT_CLIENT_CACHE = "INSERT INTO client_cache(`key`, `value`) VALUES(?, ?)";
	public static final String SQL_DELETE_CLIENT_CACHE = "DELETE FROM client_cache WHERE `key` = ?";
	
	static {
		// This runs once per class load; a NullPointerException from the first attempt leads to
		// one retry with true as the second argument, and a failure in that retry is not caught.
		try {
			MsaSqlClient.executeSqlStatement(SQL_CREATE_CLIENT_CACHE, false);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (NullPointerException e) {
			MsaSqlClient.executeSqlStatement(SQL_CREATE_CLIENT_CACHE, true);
		}
	}
	
	@Override
	public void initApiCalls() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<MsaClientCache> loadAll(Object keyObject) {
		// The result is null, not an empty list, when the cursor is null or has no row; otherwise
		// it is a one-element list pairing the key passed in with column 1, the value.
		String key = (String)keyObject;
		List<MsaClientCache> items = null;
		// Key and value go as bound parameters, never into the SQL text.
		Cursor c = MsaSqlClient.execSql(SQL_SELECT_CLIENT_CACHE, new String[] { key });
		if (c != null) {
			if (c.moveToFirst()) {
				String value = c.getString(1);
				
				MsaClientCache item = new MsaClientCache(key, value);
				
				items = new ArrayList<MsaClientCache>();
				items.add(item);
				
				c.close();
			}
			else {
				c.close();
			}
		}
		
		return items;
	}
	
	@Override
	public List<MsaClientCache> load(Object obj, long id, boolean dirty) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int save(List<MsaClientCache> items) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int save(Object object, long action) {
		MsaClientCache item = (MsaClientCache)object;
		// SET_CLIENT_CACHED_ITEM replaces a key, deleting then inserting. REMOVE_CLIENT_CACHED_ITEM
		// deletes it. Any other action does nothing and still returns 1.
		switch ((int)action) {
			case SET_CLIENT_CACHED_ITEM: {
				Cursor c = MsaSqlClient.execSql(SQL_DELETE_CLIENT_CACHE, new String[] { item.getKey() });
				// If the delete gives a null cursor, the insert is never tried and RESULT_ERROR
				// comes back with the old row left in place.
				if (c != null) {
					c.moveToFirst();
					c.close();
					
					c = MsaSqlClient.execSql(SQL_INSERT_CLIENT_CACHE, new String[] { item.getKey(), item.getValue() });
					if (c != null) {
						c.moveToFirst();
						c.close();
					}
					else {
						// The delete has already run by this point, so a failed insert leaves the
						// key with no row at all.
						return RESULT_ERROR;
					}
				}
				else {
					return RESULT_ERROR;
				}
				
				break;
			}
			case REMOVE_CLIENT_CACHED_ITEM: {
				Cursor c = MsaSqlClient.execSql(SQL_DELETE_CLIENT_CACHE, new String[] { item.getKey() });
				// A null cursor from the delete is the only failure this action reports.
				if (c != null) {
					c.moveToFirst();
					c.close();
				}
				else {
					return RESULT_ERROR;
				}
				
				break;
			}
			default:
				break;
		}
		return RESULT_OK;
	}

	@Override
	public void addToSavingQueue(List<MsaClientCache> items) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<MsaClientCache> loadFromAggregateResponse(String response, Object filter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearDirtyFlag(Object obj) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<MsaClientCache> getRecentlyUpdatedItems() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteData() {
		throw new UnsupportedOperationException();
	}
}
