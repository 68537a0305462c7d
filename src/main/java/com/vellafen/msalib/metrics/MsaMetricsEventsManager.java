package com.vellafen.msalib.metrics;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.MsaDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton: events are written to SQLite first and only sent when syncMetrics runs.
 */
public class MsaMetricsEventsManager {

	private static MsaMetricsEventsManager sharedInstance;

	MsaDataManager< MsaMetricsEvent > m_onlineDM;
	MsaDataManager< MsaMetricsEvent > m_localDM;
	List< MsaMetricsEvent > m_metricEvents;


	/************************************************************************************/
	/*						Public methods											    */
	/************************************************************************************/

	private MsaMetricsEventsManager() {
		this.m_onlineDM = new MsaMetricsEventsHttpManager();
		this.m_localDM = new MsaMetricsEventsSqlManager();
		this.m_metricEvents = new ArrayList< MsaMetricsEvent >(); 
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized MsaMetricsEventsManager getInstance() {
		if( MsaMetricsEventsManager.sharedInstance == null ) {
			MsaMetricsEventsManager.sharedInstance = new MsaMetricsEventsManager();
		}
		return MsaMetricsEventsManager.sharedInstance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Stores a single event in the local database
	 * 
	 * @param name
	 * 			String to identify event
	 */
	public void registerEventSingle( String name ) {
		List< MsaMetricsEvent > list = new ArrayList< MsaMetricsEvent >();
		MsaMetricsEvent event = new MsaMetricsEvent( name, MsaMetricsEvent.EVENT_TYPE_SINGLE, 1 );
		event.setTimestamp( System.currentTimeMillis() );
		list.add( event );
		m_localDM.save( list );
	}

	/**
	 * Stores an increment event in the local database
	 * 
	 * @param name
	 * 			String to identify event
	 * @param value
	 * 			Integer to increment this event's value
	 */
	public void registerEventIncrement( String name, int value ) {
		List< MsaMetricsEvent > list = new ArrayList< MsaMetricsEvent >();
		MsaMetricsEvent event = new MsaMetricsEvent( name, MsaMetricsEvent.EVENT_TYPE_INCREMENT, value );
		event.setTimestamp( System.currentTimeMillis() );
		list.add( event );
		m_localDM.save( list );
	}
	
	/**
	 * Stores an event with parameters and values in the local database
	 * 
	 * @param name
	 * 			String to identify event
	 * @param params
	 * 			List of String with the names of parameters to link event
	 * @param values
	 * 			List of String with specific values associated with the "params" to create an event
	 */
	public void registerEventParams( String name, List< String > params, List< String > values ) {
		List< MsaMetricsEvent > list = new ArrayList< MsaMetricsEvent >();
		MsaMetricsEvent event = new MsaMetricsEvent( name, params, values );
		event.setTimestamp( System.currentTimeMillis() );
		list.add( event );
		m_localDM.save( list );
	}

	/**
	 * Uses the single-object save, which first deletes any existing "log__prize" rows so only the
	 * latest one is kept, and adds no version parameter.
	 */
	public void registerEventParamsMsaInternally( String name, List< String > params, List< String > values ) {
		MsaMetricsEvent event = new MsaMetricsEvent( name, params, values );
		event.setTimestamp( System.currentTimeMillis() );
		m_localDM.save( event, 0L );
	}
	

	/**
	 * Loads all locally stored metrics events and adds them to the next HTTP post
	 * 
	 * @param callback
	 * 			Not used
	 */
	public void syncMetrics( MsaCallback< Boolean > callback ) {
		List< MsaMetricsEvent > list = m_localDM.loadAll( null );
		m_onlineDM.addToSavingQueue( list );
	}

	/**
	 * Clear the locally stored metrics events.
	 */
	public void clearMetrics() {
		m_localDM.clearDirtyFlag( null );
	}
}
