/*
 * Turns a JSON response string into a success flag, a message and a list of AppItem records.
 * Parsing is table-driven: three arrays pair JSON keys with Callback subclasses, and the
 * constructor passes the top-level table to JSONParser with this object as the base. The "body"
 * entry recurses into m_body_data. Its "products" entry hands the array on with m_item_data, and
 * CreateArrayItem supplies the AppItem that m_item_data's callbacks cast their base to.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppItems {

	final JSONParserData[]	m_parser_data = new JSONParserData[] {

			new JSONParserData ("body", new Callback () {
				// This overrides the JSONObject overload of ParseItem because "body" holds a
				// nested object. A method taking Object here would override the other overload.
				void ParseItem (JSONParser parser, JSONObject data, Object base, String name) {
					parser.Parse (data, ((AppItems) base).m_body_data, base);
				}
			}),
	};

	final JSONParserData[]	m_body_data = new JSONParserData[] {

			new JSONParserData ("success", new Callback () {
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					((AppItems) base).SetSuccess ((Boolean) value);
				}
			}),

			new JSONParserData ("message", new Callback () {
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					((AppItems) base).SetMessage ((String) value);
				}
			}),

			new JSONParserData ("products", new Callback () {

				void ParseArray (JSONParser parser, JSONArray data, Object base, String name) {
					// The parser gets this callback together with m_item_data. At this point base
					// is still the AppItems instance.
					parser.Parse (data, this, ((AppItems) base).m_item_data, base);
				}

				Object CreateArrayItem (Object base) {
					// The item is appended to m_items while still empty. Its fields are filled in
					// later through its setters.
					AppItem item = new AppItem ();
					((AppItems) base).m_items.add (item);
					return item;
				}
			}),
	};

	final JSONParserData[]	m_item_data = new JSONParserData[] {

			new JSONParserData ("id", new Callback () {
				// Stores the numeric id as text, so 42 becomes "42".
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					((AppItem) base).SetID (((Integer) value).toString ());
				};
			}),

			new JSONParserData ("name", new Callback () {
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					((AppItem) base).SetName ((String) value);
				}
			}),

			new JSONParserData ("description", new Callback () {
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					((AppItem) base).SetDescription ((String) value);
				}
			}),

			new JSONParserData ("url", new Callback () {
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					((AppItem) base).SetURL ((String) value);
				}
			}),

			new JSONParserData ("cost", new Callback () {
				// Casting to Number, not a specific numeric type, lets both whole and fractional
				// costs format. For example, 3 gives "3.00".
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					// Formats with two decimals in the default locale, e.g. 1.5 gives "1.50" (or
					// "1,50" in some locales).
					String cost = String.format ("%.2f", ((Number) value).doubleValue ());
					((AppItem) base).SetCost (cost);
				}
			}),

			new JSONParserData ("currency", new Callback () {
				void ParseItem (JSONParser parser, Object value, Object base, String name) {
					((AppItem) base).SetCurrency ((String) value);
				}
			}),
	};

	boolean					m_success;
	String					m_message;
	/**
	 * All field initializers run before the constructor body. So m_items already exists when the
	 * callbacks add to it, even though it is declared after the tables.
	 */
	Vector <AppItem>		m_items = new Vector <AppItem> ();

	AppItems (String response)
	{
		JSONParser parser = new JSONParser (response);

		// m_success and m_message stay false and null if their callbacks never run.
		parser.Parse (m_parser_data, this);
	}

	public class AppItem {

		String		m_id;
		String		m_cost;
		String		m_currency;
		String		m_name;
		String		m_description;
		String		m_url;

		void SetID (String id)
		{
			m_id = id;
		}

		void SetCost (String cost)
		{
			m_cost = cost;
		}

		void SetCurrency (String currency)
		{
			m_currency = currency;
		}

		void SetName (String name)
		{
			m_name = name;
		}

		void SetDescription (String description)
		{
			m_description = description;
		}

		void SetURL (String url)
		{
			m_url = url;
		}

		public String ID ()
		{
			return m_id;
		}

		public String Cost ()
		{
			return m_cost;
		}

		public String Currency ()
		{
			return m_currency;
		}

		public String Name ()
		{
			return m_name;
		}

		public String Description ()
		{
			return m_description;
		}

		public String URL ()
		{
			return m_url;
		}
	}

	public Vector<AppItem> GetItems ()
	{
		return m_items;
	}

	void SetSuccess (boolean success)
	{
		m_success = success;
	}

	void SetMessage (String message)
	{
		m_message = message;
	}

	public boolean Success ()
	{
		return m_success;
	}

	public String Message ()
	{
		return m_message;
	}
}
