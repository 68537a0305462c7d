/*
 * Loads achievement records from a JSON file on disk into a vector of Item objects. The
 * constructor expects an object whose body.achievements array holds one object per achievement,
 * and builds one Item from each. File and JSON errors are logged and not rethrown, so a failed
 * load shows up only as an empty or partly filled list from GetItems().
 */
package com.priberio.gamestick.databaseinterfaceservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Achievements {

	Vector <Item> m_items = new Vector <Item> ();

	Achievements (String path)
	{
		BufferedReader	json_file;

		try
		{
			json_file = new BufferedReader (new FileReader (path));

			try
			{
				String			response;
				JSONObject		json;
				JSONArray		products;
				JSONObject		product;

				// Only the first line is read, so the whole JSON document must be on one line. An
				// empty file gives "", which JSONObject rejects, and that error is logged.
				response = json_file.readLine ();
				if (response == null)
				{
					response = "";
				}
				json = new JSONObject (response);

				products = json.getJSONObject ("body").getJSONArray ("achievements");

				for (int i = 0; i < products.length (); i++)
				{
					product = products.getJSONObject (i);
					// Item catches its own JSONException, so a malformed entry is still added,
					// with some fields unset.
					m_items.add (new Item (product));
				}
			}
			catch (JSONException exception)
			{
				Log.d ("GameStick", "JSON error: exception = " + exception.toString ());
			}
			finally
			{
				try
				{
					json_file.close ();
				}
				catch (IOException exception)
				{
					Log.d ("GameStick", "json_file.close (): File IO Error: exception = " + exception.toString ());
				}
			}
		}
		catch (IOException exception)
		{
			Log.d ("GameStick", "File IO Error: exception = " + exception.toString ());
		}
	}

	public class Item {

		int				m_id;
		int				m_isCurrentUserOwner;
		String			m_type;
		String			m_filename;
		String			m_fileURL;
		String			m_name;
		int				m_xpvalue;
		String			m_description;

		Item (JSONObject item)
		{
			try
			{
				// Keys are read in this order, and the first missing or mistyped key skips the
				// rest. For example, if "description" is absent, m_description, m_xpvalue,
				// m_filename, m_fileURL and m_isCurrentUserOwner keep their defaults of null or 0.
				m_id = item.getInt ("id");
				m_type = item.getString ("achievementType");
				m_name = item.getString ("achievementName");
				m_description = item.getString ("description");
				m_xpvalue = item.getInt ("xpValue");
				m_filename = item.getString ("fileName");
				m_fileURL = item.getString ("fileUrl");
				m_isCurrentUserOwner = item.getInt ("isCurrentUserOwner");
			}
			catch (JSONException exception)
			{
				Log.d ("GameStick", "JSON error: exception = " + exception.toString ());
			}
		}

		public int ID ()
		{
			return m_id;
		}

		/**
		 * Only the exact value 1 counts as owned. A value of 0 or 2, or a field left at 0 by a
		 * failed parse, gives false.
		 */
		public boolean isCurrentUserOwner ()
		{
			boolean owner;

			if (m_isCurrentUserOwner == 1)
				owner = true;
			else
				owner = false;

			return owner;
		}

		public String FileName ()
		{
			return m_filename;
		}

		public String FileURL ()
		{
			return m_fileURL;
		}

		public String Type ()
		{
			return m_type;
		}

		public int XPValue ()
		{
			return m_xpvalue;
		}

		public String Name ()
		{
			return m_name;
		}

		public String Description ()
		{
			return m_description;
		}
	}

	/**
	 * Returns the internal vector itself, so a caller's changes to it are seen by this object.
	 */
	public Vector<Item> GetItems ()
	{
		return m_items;
	}
}
