package com.vellafen.msalib.metrics;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.data.MsaSqlClient;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stores metrics events in the "metrics" table through MsaSqlClient.
 */
public class MsaMetricsEventsSqlManager implements MsaDataManager< MsaMetricsEvent > {

	public static final String
	// Do the following one time on initialization -- not a query!
	SQL_CREATE_METRICS 						= "CREATE TABLE IF NOT EXISTS metrics" +
																				"(" +
																					"`name` TEXT NOT NULL, " +
																					"`type` INT NOT NULL, " +
																					"`value` INT, " +
																					"`params` TEXT, " +
																					"`timestamp` INT NOT NULL" +
																				")",
	SQL_CREATE_METRICS_IF_NOT_EXISTS		= SQL_CREATE_METRICS,
	SQL_DROP_METRICS_IF_EXISTS 				= "DROP TABLE IF EXISTS metrics",
	// SELECT
	SQL_SELECT_METRICS 						= "SELECT `name`, `type`, `value`, `params`, `timestamp` FROM metrics",
	// INSERT
	SQL_INSERT_METRIC 						= "INSERT INTO metrics(`name`, `type`,`value`, `params`, `timestamp`) VALUES(\"%s\", \"%d\", \"%d\", \"%s\", \"%d\")",
	// DELETE
	SQL_DELETE_METRICS 						= "DELETE FROM metrics",
	SQL_DELETE_METRICS_WITHOUT_LOG_FOR_PRIZE = "DELETE FROM metrics WHERE `name` != \"%s\"",
	// UPDATE
	SQL_UPDATE_METRIC 						= "UPDATE metrics SET `value` = '%d', `timestamp` = '%d' WHERE `name`=\"%s\"",
	// COMPLEX DELETE
	SQL_DELETE_METRIC_LOG_FOR_PRIZE 		= "DELETE FROM metrics WHERE `name`=\"%s\"",
	// COMPLEX QUERY
	SQL_FIND_METRIC 						= "SELECT * FROM metrics WHERE `name`='%s'";


	static {
		try {
			MsaSqlClient.executeSqlStatement( MsaMetricsEventsSqlManager.SQL_CREATE_METRICS, false );
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch( NullPointerException ex ) {
			MsaSqlClient.executeSqlStatement( MsaMetricsEventsSqlManager.SQL_CREATE_METRICS, true );
		}
	}


	/************************************************************************************/
	/*						Public methods											    */
	/************************************************************************************/

	public MsaMetricsEventsSqlManager() {

	}

	@Override
	/**
	 * If executed, it will throw UnsupportedOperationException
	 */
	public void initApiCalls()  {
		throw new UnsupportedOperationException();
	}


	@Override
	/**
	 * @returns
	 * 			Metrics ArrayList on success
	 * 			null on failure
	 */
	public List< MsaMetricsEvent > loadAll( Object context ) {
		List< MsaMetricsEvent > metricsList = new ArrayList< MsaMetricsEvent >();
		Cursor c = MsaSqlClient.execSql( MsaMetricsEventsSqlManager.SQL_SELECT_METRICS );
		if( c == null ) {
			return null;
		}
		MsaMetricsEvent msaMetrics = null;
		// Params-type rows are rebuilt through the params constructor, others through type/value
		// and then get their stored params back.
		if( c.moveToFirst() ) {
			do {
				String name = c.getString( 0 );
				int type = c.getInt( 1 );
				int value = c.getInt( 2 );
				String params = c.getString( 3 );
				long timestamp = c.getLong( 4 );
				if( type == MsaMetricsEvent.EVENT_TYPE_PARAMS ) {
					msaMetrics = new MsaMetricsEvent( name, params );
				} else {
					msaMetrics = new MsaMetricsEvent( name, type, value );
					msaMetrics.setParams( params );
				}
				msaMetrics.setTimestamp( timestamp );
				metricsList.add(msaMetrics);
				c.moveToNext();
			} while( !c.isAfterLast()  );
		}
		c.close();
		return metricsList;
	}

	@Override
	/**
	 * If executed, it will throw UnsupportedOperationException
	 */
	public List<MsaMetricsEvent> load(Object context, long id, boolean dirtyOnly) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addToSavingQueue( List< MsaMetricsEvent > list ) {
		throw new UnsupportedOperationException();
	}

	@Override
	/**
	 * If executed, it will throw UnsupportedOperationException
	 */
	public List<MsaMetricsEvent> loadFromAggregateResponse( String aggResponse, Object context ) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Params-less events whose name already exists are merged into one row by adding the increment
	 * to the stored value; all others are inserted as new rows.
	 */
	@Override
	/**
	 * @param metrics
	 * 			List of MsaMetricsEvents to be registered in DB
	 *
	 * @return
	 * 			1 on success
	 *			0 on failure
	 */
	public int save( List< MsaMetricsEvent > metrics ) {
		String sql;
		int value;
		Cursor cSelect = null;

		if( metrics == null || metrics.size() == 0 ) {
			return RESULT_OK;
		}

		MsaSqlClient.beginTransaction();
		try {
			for( MsaMetricsEvent metric : metrics ) {
				// The find query quotes with single quotes and the insert and update with double
				// quotes, so each escapes a different quote character.
				sql = String.format( MsaMetricsEventsSqlManager.SQL_FIND_METRIC, escapeQuotes( metric.getName(), "'" ) );
				cSelect = MsaSqlClient.execSql( sql );
				// Returning inside the try still runs endTransaction without
				// setTransactionSuccessfull, so earlier inserts in the batch are rolled back.
				if( cSelect == null ) {
					return RESULT_ERROR;
				}
				if( cSelect.moveToFirst() && ( metric.getParams() == null || metric.getParams().length() == 0 ) ) {
					// Column 2 is `value`, matching the table column order because SQL_FIND_METRIC
					// selects *.
					value = cSelect.getInt( 2 );
					sql =
							String.format( Locale.US, MsaMetricsEventsSqlManager.SQL_UPDATE_METRIC,
									metric.getIncrement() + value, metric.getTimestamp(), escapeQuotes( metric.getName(), "\"" ) );
				}else {
					if( metric.getParams() == null ) {
						// Events with no params still store a version entry, so a later event of
						// the same name will have params and be inserted rather than merged.
						sql = String.format( Locale.US, MsaMetricsEventsSqlManager.SQL_INSERT_METRIC,
								escapeQuotes( metric.getName(), "\"" ), metric.getType(), metric.getIncrement(),
								escapeQuotes( "version':'" + MsaLib.getBuildVersion(), "\"" ) , metric.getTimestamp() );
					}else {
						sql = String.format( Locale.US, MsaMetricsEventsSqlManager.SQL_INSERT_METRIC,
								escapeQuotes( metric.getName(), "\"" ), metric.getType(), metric.getIncrement(),
								escapeQuotes( metric.getParams() + ",version:" + MsaLib.getBuildVersion(), "\"" ) , metric.getTimestamp() );
					}
				}
				cSelect.close();
				cSelect = MsaSqlClient.execSql( sql );
				if( cSelect == null ) {
					return RESULT_ERROR;
				}
				cSelect.moveToFirst();
				cSelect.close();
			}
			MsaSqlClient.setTransactionSuccessfull();
		} catch( SQLException ex ) {
			if( MsaLib.getDebugMode() ) {
				Log.i( "msalib", ex.getMessage() );
			}
			return RESULT_ERROR;
		}finally {
			MsaSqlClient.endTransaction();
		}
		return RESULT_OK;
	}

	@Override
	/**
	 * 
	 * @param context
	 * 			MsaMetricsEvent to be registered in DB
	 * @param hashSqlQuery
	 * 			Not used
	 * 
	 * @return
	 * 			1 on success
	 *			0 on failure
	 */
	public int save( Object context, long hashSqlQuery ) {
		String sql;
		MsaMetricsEvent metric = (MsaMetricsEvent) context;

		MsaSqlClient.beginTransaction();
		try {
			// check if it exists
			sql = String.format( MsaMetricsEventsSqlManager.SQL_FIND_METRIC, escapeQuotes( metric.getName(), "'" ) );
			Cursor cSelect = MsaSqlClient.execSql( sql );
			if( cSelect == null ) {
				return RESULT_ERROR;
			}
			// Deletes every "log__prize" row whatever the event name, so this is only meaningful
			// for prize events.
			if( cSelect.moveToFirst() ) {
				// clean up previous playerprize event
				sql = String.format( MsaMetricsEventsSqlManager.SQL_DELETE_METRIC_LOG_FOR_PRIZE, "log__prize" );
				Cursor c = MsaSqlClient.execSql( sql );
				if( c == null ) {
					cSelect.close();
					return RESULT_ERROR;
				}
				c.moveToFirst();
				c.close();					
			}
			cSelect.close();
			sql = String.format( Locale.US, MsaMetricsEventsSqlManager.SQL_INSERT_METRIC,
					escapeQuotes( metric.getName(), "\"" ), metric.getType(), metric.getIncrement(), escapeQuotes( metric.getParams(), "\"" ), metric.getTimestamp() );
			Cursor cInsert = MsaSqlClient.execSql( sql );
			if( cInsert == null ) {
				return RESULT_ERROR;
			}
			cInsert.moveToFirst();
			cInsert.close();
			MsaSqlClient.setTransactionSuccessfull();
		} catch( SQLException ex ) {
			if( MsaLib.getDebugMode() ) {
				Log.i( "msalib", ex.getMessage() );
			}
			return RESULT_ERROR;
		}finally {
			MsaSqlClient.endTransaction();
		}
		return RESULT_OK;
	}

	/**
	 * Signed-out users keep their prize rows: only a table emptied of all rows is dropped and
	 * re-created.
	 */
	@Override
	/**
	 * Remove rows from table "metrics".
	 * 	If no user is logged in, it will delete all rows but
	 * 		those that come from playerprize.
	 * 	PlayerPrize rows considered: name == "log__prize"
	 * With a user logged in, all rows go and the "metrics" table is dropped and re-created.
	 */
	public void clearDirtyFlag(Object context) {
		String sql;
		if( MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0 ) {
			sql = String.format( MsaMetricsEventsSqlManager.SQL_DELETE_METRICS_WITHOUT_LOG_FOR_PRIZE, "log__prize" );
		}else {
			sql = MsaMetricsEventsSqlManager.SQL_DELETE_METRICS;
		}
		Cursor c = MsaSqlClient.execSql( sql );
		if( c != null ) {
			c.moveToFirst();
			c.close();
			if( sql.equals( MsaMetricsEventsSqlManager.SQL_DELETE_METRICS ) ) {
				try {
					MsaSqlClient.executeSqlStatement( MsaMetricsEventsSqlManager.SQL_DROP_METRICS_IF_EXISTS, false );
					MsaSqlClient.executeSqlStatement( MsaMetricsEventsSqlManager.SQL_CREATE_METRICS, false );
				} catch (SQLiteException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	/**
	 * If executed, it will throw UnsupportedOperationException
	 */
	public List< MsaMetricsEvent > getRecentlyUpdatedItems() {
		throw new UnsupportedOperationException();
	}

	@Override
	/**
	 * If executed, it will throw UnsupportedOperationException
	 */
	public void deleteData() {
		throw new UnsupportedOperationException();
	}

	/************************************************************************************/
	/*						Private Methods											    */
	/************************************************************************************/

	/**
	 * Doubles the given quote so the value can be placed inside an SQL literal quoted with it
	 */
	private static String escapeQuotes( String value, String quote ) {
		return ( value == null ? null : value.replace( quote, quote + quote ) );
	}
}
