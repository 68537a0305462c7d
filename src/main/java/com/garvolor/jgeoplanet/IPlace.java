package com.garvolor.jgeoplanet;

/**
 * Information about a WoeId (a place)
 */
public interface IPlace {

	/**
	 * These are values that getType() may return.
	 */
	public static final String TYPE_CITY = "city";
	public static final String TYPE_COUNTRY = "country";
	BoundingBox getBoundingBox();

	Location getCentroid();
	
	String getCountryName();
	
	String getName();

	/**
	 * Returns the enclosing place in the hierarchy. A top-level place may have none.
	 */
	IPlace getParent();

	/**
	 * Typically "city" or "country"
	 */
	String getType();

	String getUID();

}
