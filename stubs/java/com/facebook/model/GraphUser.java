package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK 3.x Graph user: the fields of a user object the Graph API returns. */
public class GraphUser
{
	private final JSONObject json;

	public GraphUser(JSONObject json)
	{
		this.json = json;
	}

	public String getId()
	{
		return json.optString("id", null);
	}

	public String getName()
	{
		return json.optString("name", null);
	}

	public String getFirstName()
	{
		return json.optString("first_name", null);
	}

	public String getLastName()
	{
		return json.optString("last_name", null);
	}
}
