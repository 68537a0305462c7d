/*
 * Provides default hooks for the table-driven JSON parser. Each hook does nothing or returns null,
 * so a subclass overrides only what its key needs.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Callback {

	void ParseItem (JSONParser parser, JSONObject data, Object base, String name) {
	}

	void ParseItem (JSONParser parser, Object object, Object base, String name) {
	}

	void ParseArray (JSONParser parser, JSONArray data, Object base, String name) {
	}

	Object CreateArrayItem (Object base)
	{
		return null;
	}
}
