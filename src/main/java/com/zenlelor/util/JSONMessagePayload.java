package com.zenlelor.util;

import android.graphics.Color;

import org.json.JSONObject;

/** Typed reads of a server message; an absent key gives null, 0 or false. */
public class JSONMessagePayload
{
	private final JSONObject json;

	public JSONMessagePayload(JSONObject json)
	{
		// A null object reads as an empty one, so every getter returns its absent value instead of
		// throwing.
		this.json = (json != null) ? json : new JSONObject();
	}

	/** The value as text (numbers, objects and arrays too), or null when absent. */
	public String getPayloadStringValue(String key)
	{
		if (!json.has(key) || json.isNull(key))
			return null;
		return String.valueOf(json.opt(key));
	}

	public int getPayloadIntValue(String key)
	{
		// Narrowed from long, so a value above Integer.MAX_VALUE wraps: 4294967295 gives -1.
		return (int) getPayloadLongValue(key);
	}

	/** Whole numbers up to 2^32-1 (CRC values) and above; 0 when absent or not a number. */
	public long getPayloadLongValue(String key)
	{
		String s = getPayloadStringValue(key);
		if (s == null)
			return 0;
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			// Decimal text falls back to the float read and is truncated toward zero: "3.7" gives
			// 3.
			return (long) getPayloadFloatValue(key);
		}
	}

	public float getPayloadFloatValue(String key)
	{
		String s = getPayloadStringValue(key);
		if (s == null)
			return 0;
		try
		{
			return Float.parseFloat(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** true for true or 1. */
	public boolean getPayloadBooleanValue(String key)
	{
		String s = getPayloadStringValue(key);
		return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
	}

	/** "#RRGGBB", "#AARRGGBB", "RRGGBB" or an int; 0 when absent or unreadable. */
	public int getPayloadColorValue(String key)
	{
		String s = getPayloadStringValue(key);
		if (s == null)
			return 0;
		s = s.trim();
		try
		{
			if (s.startsWith("#"))
				return Color.parseColor(s);
			// Six or eight characters are read as hex colour text, so a decimal such as 123456 is
			// taken as a colour, not a number.
			if (s.length() == 6 || s.length() == 8)
				return Color.parseColor("#" + s);
			// NumberFormatException is an IllegalArgumentException, so text that is not a number
			// also ends in the catch and gives 0.
			return (int) Long.parseLong(s);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}
}
