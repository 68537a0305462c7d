package com.vellafen.msalib.metrics;

import java.util.List;

/**
 * A metrics event; the type decides whether it is sent with a value (single, increment) or with a
 * "name:value,..." params string.
 */
public class MsaMetricsEvent {

	public static final int EVENT_TYPE_SINGLE 		= 0,
							EVENT_TYPE_INCREMENT 	= 1,
							EVENT_TYPE_PARAMS 		= 2;
	private long m_timestamp;
	private String m_name;
	private int m_type;
	private int m_increment;
	private StringBuffer m_params;

	/**
	 * Creates instance of MsaMetricsEvent with specified information
	 * 
	 * @param name
	 * 			String to identify event
	 * @param type
	 * 			One of the following integers: EVENT_TYPE_SINGLE, EVENT_TYPE_INCREMENT, EVENT_TYPE_PARAMS
	 * @param value
	 * 			Integer to increment this event
	 */
	public MsaMetricsEvent( String name, int type, int value ) {
		this.m_name = name;
		this.m_type = type;
		this.m_increment = value;
	}

	/**
	 * Creates instance of MsaMetricsEvent with specified information
	 * 
	 * @param name
	 * 			String to identify event
	 * @param params
	 * 			List of parameters
	 * @param values
	 * 			List of values
	 * 		Lists <b>MUST</b> match in length and order. Every value corresponds to the parameter in "params" list.
	 * 		Example: By calling "new MsaMetricsEvent( "Product Bought", Arrays.asList("name", "price"), Arrays.asList("some product", "1.99") )"
	 * 			    the params of the event become: name:some product,price:1.99
	 */
	public MsaMetricsEvent( String name, List<String> params, List<String> values ) {
		this.m_name = name;
		this.m_params = new StringBuffer();
		this.m_type = EVENT_TYPE_PARAMS;
		// Only the length of params drives the loop, so a shorter values list throws
		// IndexOutOfBoundsException and extra values are ignored.
		for( int i = 0; i < params.size(); i++ ) {
			this.m_params.append( params.get( i ) + ":" + values.get( i ) + "," );
		}
		// Drops the trailing comma; an empty params list leaves the buffer empty and this throws
		// StringIndexOutOfBoundsException.
		this.m_params.deleteCharAt( this.m_params.length() - 1 );
	}

	/**
	 * Creates instance of MsaMetricsEvent with specified information
	 * 
	 * @param name
	 * 			String to identify this event
	 * @param params
	 * 			String with format (param:value,param2:value2,...)
	 */
	public MsaMetricsEvent( String name, String params ) {
		this.m_name = name;
		this.m_params = new StringBuffer();
		this.m_params.append( params );
		this.m_type = EVENT_TYPE_PARAMS;
	}

	public String getName() {
		return this.m_name;
	}

	public int getType() {
		return this.m_type;
	}

	public int getIncrement() {
		return this.m_increment;
	}

	/**
	 * Returns null for events built with the type/value constructor until setParams is called.
	 */
	public String getParams() {
		return ( this.m_params == null ? null : this.m_params.toString() );
	}
	
	public long getTimestamp() {
		return this.m_timestamp;
	}

	public void setName( String name ) {
		this.m_name = name;
	}

	public void setType( int type ) {
		this.m_type = type;
	}

	public void setIncrement( int value ) {
		this.m_increment = value;
	}

	public void setParams( String params ) {
		this.m_params = new StringBuffer();
		this.m_params.append( params );
	}

	/**
	 * Milliseconds since the epoch; the HTTP manager subtracts it from the current time to get the
	 * event age.
	 */
	public void setTimestamp( long timestamp ) {
		this.m_timestamp = timestamp;
	}
}
