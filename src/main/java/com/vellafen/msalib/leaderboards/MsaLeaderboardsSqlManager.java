/*
 * Stores leaderboard definitions in a local SQLite table named leaderboards through MsaSqlClient,
 * acting as the MsaDataManager for MsaLeaderboard. The static initializer creates the table when
 * the class loads, so save and loadAll can assume it exists. save updates or inserts each
 * leaderboard row by row inside one transaction, and creates a per-leaderboard score table through
 * MsaScoreSqlManager the first time an identifier is seen. loadAll reads every row back into
 * MsaLeaderboard objects. Of the other interface methods, deleteData empties the table,
 * getRecentlyUpdatedItems returns null and the rest throw UnsupportedOperationException.
 */
package com.vellafen.msalib.leaderboards;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.data.MsaSqlClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MsaLeaderboardsSqlManager implements MsaDataManager<MsaLeaderboard> {

	public static final String SQL_CREATE_LEADERBOARDS = 
		"CREATE TABLE IF NOT EXISTS leaderboards("
		+ "`id` TEXT PRIMARY KEY, "
		+ "`n` TEXT NOT NULL, "
		+ "`desc` TEXT NOT NULL, "
		+ "`tp` TEXT NOT NULL, "
		+ "`suf` TEXT NOT NULL, "
		+ "`ord` TEXT NOT NULL, "
		+ "`timeScope` INT NOT NULL, "
		+ "`playerScope` INT NOT NULL, "
		+ "`img` TEXT NOT NULL, "
		+ "`cumulative` INT NOT NULL, "
		+ "`totalPlayersCount` INT NOT NULL"
		+ ")";
	
	/**
	 * loadAll reads columns by position, so this column list must keep its order, with id at index
	 * 0 through totalPlayersCount at index 10.
	 */
	public static final String SQL_SELECT_LEADERBOARDS
		= "SELECT `id`, `n`, `desc`, `tp`, `suf`, `ord`, `timeScope`, `playerScope`, `img`, `cumulative`, `totalPlayersCount` FROM leaderboards";
	/**
	 * Filled in with String.format, and string values go through MsaSqlClient.escapeString first
	 * because they are placed inside single quotes.
	 */
	public static final String SQL_INSERT_LEADERBOARDS
		= "INSERT INTO leaderboards(`id`, `n`, `desc`, `tp`, `suf`, `ord`, `timeScope`, `playerScope`, `img`, `cumulative`, `totalPlayersCount`)"
		+ " VALUES('%s', '%s', '%s', %d, '%s', %d, %d, %d, '%s', '%d', %d)";
	public static final String SQL_UPDATE_LEADERBOARD
		= "UPDATE leaderboards SET `n` = '%s', `desc` = '%s', `tp` = '%s', `suf` = '%s',"
		+ "`ord` = '%s', `timeScope` = '%d', `playerScope` = '%d', `img` = '%s', `cumulative` = '%d', `totalPlayersCount` = '%d'"
		+ " WHERE `id`='%s'";
	public static final String SQL_FIND_LEADERBOARD
		= "SELECT * FROM leaderboards WHERE `id`='%s'";
	public static final String SQL_DELETE_LEADERBOARDS
		= "DELETE FROM leaderboards";
	
	static {
		try {
			// Runs once when the class is loaded; on a NullPointerException the same statement is
			// retried with the second argument set to true.
			MsaSqlClient.executeSqlStatement(SQL_CREATE_LEADERBOARDS, false);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			MsaSqlClient.executeSqlStatement(SQL_CREATE_LEADERBOARDS, true);
		}
	}
	
	@Override
	public List<MsaLeaderboard> loadAll(Object obj) {
		List<MsaLeaderboard> lbs = new ArrayList<MsaLeaderboard>();
		
		// Returns null when the query yields no cursor, and an empty list when the table has no
		// rows.
		Cursor res = MsaSqlClient.execSql(SQL_SELECT_LEADERBOARDS);
		if (res != null) {
			if (res.moveToFirst()) {
				do {
					String id = res.getString(0);
					String name = res.getString(1);
					String description = res.getString(2);
					int type = res.getInt(3);
					String suffix = res.getString(4);
					int order = res.getInt(5);
					// scopes are not read back from the table
					int timeScope = 0;
					int playerScope = 0;
					String imageUrl = res.getString(8);
					// save writes cumulative as 0 or 1, and any non-zero value read back becomes
					// true.
					int cumulativeInt = res.getInt(9);
					int totalPlayersCount = res.getInt(10);
					MsaLeaderboard lb = new MsaLeaderboard(id, name, description, type, suffix, order, timeScope, playerScope,
														imageUrl, cumulativeInt != 0, totalPlayersCount);
					lbs.add(lb);
					res.moveToNext();
				} while (!res.isAfterLast());
			}
			res.close();
		} else {
			lbs = null;
		}
		
		return lbs;
	}

	@Override
	public List<MsaLeaderboard> load(Object obj, long id, boolean ascending) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int save(List<MsaLeaderboard> items) {
		// Null or empty input returns RESULT_OK without opening a transaction.
		if (items == null || items.size() == 0) return RESULT_OK;
		MsaSqlClient.beginTransaction();
		try {
			int status = RESULT_OK;
			String sql = "";
			
			for (MsaLeaderboard lb : items) {
				// The lookup decides between UPDATE and INSERT: if the identifier is already
				// stored, moveToFirst is true and that row is rewritten; otherwise a score table
				// is created for it and a new row is inserted.
				sql = String.format(SQL_FIND_LEADERBOARD, MsaSqlClient.escapeString(lb.getIdentifier()));
				Cursor res = MsaSqlClient.execSql(sql);
				if (res == null) {
					// Returning here skips setTransactionSuccessfull, so the finally block ends
					// the transaction without it being marked successful.
					return RESULT_ERROR;
				}
				if (res.moveToFirst()) {
					// Locale.US keeps %d values in ASCII digits whatever the device locale; both
					// scopes are always written as 0, and cumulative true is written as 1.
					sql = String.format(Locale.US, SQL_UPDATE_LEADERBOARD, 
							MsaSqlClient.escapeString(lb.getName()),
							MsaSqlClient.escapeString(lb.getDescription()),
							lb.getFormat(),
							MsaSqlClient.escapeString(lb.getSuffix()),
							lb.getOrder(),
							0,
							0,
							MsaSqlClient.escapeString(lb.getImageUrl()),
							lb.isCumulative()? 1: 0,
							lb.getTotalPlayersCount(),
							MsaSqlClient.escapeString(lb.getIdentifier()));
				} else {
					// create score table for this lb
					MsaSqlClient.executeSqlStatement(MsaScoreSqlManager.getSqlCreateScoreTable(lb.getIdentifier()), false);
					
					sql = String.format(Locale.US, SQL_INSERT_LEADERBOARDS, 
								MsaSqlClient.escapeString(lb.getIdentifier()),
								MsaSqlClient.escapeString(lb.getName()),
								MsaSqlClient.escapeString(lb.getDescription()),
								lb.getFormat(),
								MsaSqlClient.escapeString(lb.getSuffix()),
								lb.getOrder(),
								0,
								0,
								MsaSqlClient.escapeString(lb.getImageUrl()),
								lb.isCumulative()? 1: 0,
								lb.getTotalPlayersCount());
				}
				
				// The lookup cursor is closed before the write statement for this item runs.
				res.close();
				
				MsaSqlClient.executeSqlStatement(sql, false);
			}
			
			// Reached only when every item was written without a SQLException.
			MsaSqlClient.setTransactionSuccessfull();
			
			return status;
		} catch (SQLException e) {
			// The error is logged only in debug mode, and control then falls through to
			// RESULT_ERROR after the transaction has ended.
			if (MsaLib.getDebugMode()) {
				Log.i("msalib", e.getMessage());
			}
		} finally {
			MsaSqlClient.endTransaction();
		}
		
		return RESULT_ERROR;
	}

	@Override
	public int save(Object obj, long id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteData() {
		String sql = String.format(SQL_DELETE_LEADERBOARDS);
		Cursor res = MsaSqlClient.execSql(sql);
		if (res != null) {
			// The cursor is moved once before being closed, and the method reports no result
			// either way.
			res.moveToFirst();
			res.close();
		}
	}

	@Override
	public void clearDirtyFlag(Object obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addToSavingQueue(List<MsaLeaderboard> items) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<MsaLeaderboard> getRecentlyUpdatedItems() {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public void initApiCalls() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<MsaLeaderboard> loadFromAggregateResponse(String response, Object userData) {
		throw new UnsupportedOperationException();
	}

}
