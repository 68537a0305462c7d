/*
 * Keeps one SQLiteOpenHelper for the "msalib" database and one static SQLiteDatabase handle that
 * the static query and transaction helpers share. openDatabase() must run before execSql,
 * tableExists, clearDatabase or the transaction wrappers, since they all use that handle directly.
 * executeSqlStatement instead asks the helper for a writable database on each call. Most SQLite
 * errors are printed or logged and then swallowed, so callers get null cursors or no effect rather
 * than exceptions. clearDatabase empties every table except three named ones and then has the
 * profile, leaderboards and tournaments managers clear their own data.
 */
package com.vellafen.msalib.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.leaderboards.MsaLeaderboardsManager;
import com.vellafen.msalib.profile.MsaProfileManager;
import com.vellafen.msalib.tournaments.MsaTournamentsManager;

/*
 * This class provides functionality for saving MSA persistent Data.
 */
public class MsaSqlClient extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "msalib";
    private static MsaSqlClient sharedInstance;
    /**
     * Shared by every instance and by the static methods; it is null until openDatabase() succeeds
     * and again after closeDatabase().
     */
    private static SQLiteDatabase s_database;
    
    private static final String SQL_GET_DATABASE_TABLES = "SELECT name FROM SQLITE_MASTER WHERE TYPE=\"table\"";
    private static final String SQL_DELETE_TABLE = "DELETE FROM %s";    
    
    private MsaSqlClient(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    /**
     * With bForceRecreate the singleton is replaced by a new helper even if one exists, but
     * s_database is not reset here.
     */
    public synchronized static MsaSqlClient getInstance(boolean bForceRecreate) {
        if(sharedInstance == null || bForceRecreate) {
            sharedInstance = new MsaSqlClient(MsaLib.getContext(), DATABASE_NAME, null, 1);
        }
        
        if(bForceRecreate)
            Log.e("MSA", "The app was forced restarted");
        
        return sharedInstance;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so the singleton cannot be copied.
        throw new CloneNotSupportedException();
    }
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// not used yet
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // No tables are created here; the database starts empty and tables appear only through SQL
	    // run later.
	    if(MsaLib.getDebugMode())
	        Log.i("SQL", "create database");
	}
	
	public void openDatabase() {
        // Opens only once; a failed open leaves s_database null, so the static helpers that use it
        // will fail until a later call succeeds.
        if(s_database == null) {
            try {
            	s_database = getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e("GETUPDATES","CPE",e);
                e.printStackTrace();
            }                
        }
    }

    public void closeDatabase() {
        try {
            // s_database is cleared only after close() returns, so a failing close keeps the old
            // handle.
            s_database.close();
            s_database = null;
        } catch (SQLiteException e) {
            Log.e("GETUPDATES","CPE",e);
            e.printStackTrace();     
        }
    }

    public void clearDatabase(){
    	//clear all but some tables
        try {
            String sql;
        	sql = SQL_GET_DATABASE_TABLES;
        	Cursor cTables = execSql(sql);
        	
        	// Walks every table name from sqlite_master; tournaments, usedProfiles and gameSave
        	// keep their rows.
        	if(cTables.moveToFirst())
        	{
        		do {        			
        			String table = cTables.getString(0);
        			if(!(table.equals("tournaments") || table.equals("usedProfiles") || table.equals("gameSave")))
        			{        				
	        			sql = String.format(SQL_DELETE_TABLE, table);
	        			Cursor cDelete = execSql(sql);
	        			
	        			// rawQuery only prepares the DELETE; stepping the cursor is what runs it,
	        			// and closing releases the statement.
	        			cDelete.moveToFirst();
	        			cDelete.close();
        			}
        			cTables.moveToNext();

        		} while(!cTables.isAfterLast());
        	}
        	// Table cleanup runs before the manager calls below, and an SQLiteException anywhere
        	// stops the remaining steps.
        	cTables.close();
        	
        	//clear prefs
        	MsaProfileManager.getInstance().clearPlayerProfile();
        	// clear leaderboards data
        	MsaLeaderboardsManager.getInstance().clearLeaderboardsData();
        	
        	// clear tournaments player data
        	MsaTournamentsManager.getInstance().clearTournamentPlayerData();
        } catch (SQLiteException e) {
            e.printStackTrace();    
        }
    }
    
    //TODO unclear is if this function is thread safe
    public boolean tableExists(String table){    	
    	Cursor cTables = execSql(SQL_GET_DATABASE_TABLES);
    	if(cTables.moveToFirst())
    	{
    		do {        			
    			String tableName = cTables.getString(0);
    			// The match is exact and case-sensitive, and the cursor is closed before the early
    			// return.
    			if(tableName.equals(table)){
    				cTables.close();
    				return true;
    			}				        			

    			cTables.moveToNext();

    		} while(!cTables.isAfterLast());
    	}
    	cTables.close();
    	
		return false;
    }
    
    
	public static void beginTransaction() {
		try {
			// Callers are expected to pair this with setTransactionSuccessfull() and then
			// endTransaction(); without the success mark, endTransaction rolls the work back.
			s_database.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void endTransaction() {
		try {
			s_database.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
    
	public static void setTransactionSuccessfull() {
		try {
			s_database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * executes an sql statement on the local database;
	 */
    public static Cursor execSql(String sql) {
    	Cursor cursor = null;
    	try {
    		// Returns null if rawQuery throws an SQLException, so callers receive no cursor in
    		// that case.
    		cursor = s_database.rawQuery(sql, null);
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
    	return cursor;
    }

    /*
     * executes an sql statement on the local database;
     * supports escaping of strings
     */
    public static Cursor execSql(String sql, String[] args) {
        Cursor cursor = null;
        try {
            // Each ? in sql is bound to the matching entry of args, so the values need no manual
            // escaping.
            cursor = s_database.rawQuery(sql, args);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

	
	public static void executeSqlStatement(String sql, boolean bReinitDb) {
    	try {
    		// This path runs the statement through the helper's writable database rather than
    		// s_database, so it works without openDatabase(); bReinitDb is not read.
    		SQLiteDatabase dbWritable = getInstance(false).getWritableDatabase();
    		dbWritable.execSQL(sql);
    	} catch(NullPointerException e) {
    		//TODO is there a need to re-init the database here????
    		SQLiteDatabase dbWritable = getInstance(true).getWritableDatabase();
    		// On a NullPointerException the singleton is recreated and the statement is tried once
    		// more, outside any catch.
    		dbWritable.execSQL(sql);
    	}
    }
	
	public static String escapeString(String aString) {
        if(aString == null || aString.length()==0)
            return "";
        
        // Doubles every double quote for use inside a double-quoted SQL literal, e.g. a"b becomes
        // a""b; null and empty input both give "".
        return aString.replaceAll("\"", "\"\"");
    }	
}
