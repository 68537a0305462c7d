/*
 * Reads the first line of a JSON file and walks it, passing each recognised key to the Callback of
 * the matching JSONParserData. The constructor loads the text once. Parse(data_list, parent)
 * builds the root object, and the object overload sends keys to callbacks, which can recurse
 * through the array or object overloads for nested data. Errors are logged and end the walk at
 * that level.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser 
{
    /**
     * A read failure or an empty file leaves m_data as "", so the root Parse later logs a
     * JSONException and calls no callbacks.
     */
    public JSONParser( String json_file_path )
    {
        BufferedReader json_file = null;
        try
        {
            // Attempt to read the json file:
            json_file = new BufferedReader( new FileReader( json_file_path ) );
            m_data = json_file.readLine();
            if( m_data == null )
            {
                m_data = "";
            }
        }
        catch( Exception e ) 
        { 
            m_data = "";
        }
        finally
        {
            try
            {
                if( json_file != null )
                {
                    json_file.close();
                }
            }
            catch( Exception e ) 
            { 
                
            }
        }
    }
    
	/**
	 * For each element, CreateArrayItem makes a fresh item from parent_data and the object
	 * overload fills it. An element that is not an object throws and stops the remaining elements.
	 */
	public void Parse( JSONArray arr, Callback callback, JSONParserData[] data_list, Object parent_data )
	{
	    try 
	    {
	        int index = 0;
	        while( index < arr.length() )
	        {
	            Object item = callback.CreateArrayItem( parent_data );
	            JSONObject json = arr.getJSONObject( index );
	            Parse( json, data_list, item );
	            ++index;
	        }
	    }
	    catch( JSONException e )
        {
	        Log.d( "GameStick", "JSON error: exception = " + e.toString() );
	    }
	}
	
	public void Parse( JSONObject json, JSONParserData[] data_list, Object parent_data )
	{
	    try 
	    {
            Iterator<String> keys = json.keys();
            while( keys.hasNext() )
            {
                String key = keys.next();
                // Keys whose value is JSON null are skipped entirely.
                if( json.isNull( key ) ) 
                {
                    continue;
                }
                
                // Only the first entry whose name equals the key is used, and keys that match no
                // entry are ignored. Objects go to ParseItem, arrays go to ParseArray, and other
                // values go to ParseItem as their raw opt() value.
                for( JSONParserData data : data_list )
                {
                    if( key.compareTo( data.Name() ) == 0 )
                    {
                        JSONObject jo = json.optJSONObject( key );
                        if( jo != null )
                        {
                            data.Callback().ParseItem( this, jo, parent_data, data.Name() );
                            break;
                        }
                        
                        JSONArray ja = json.optJSONArray( key );
                        if( ja != null )
                        {
                            data.Callback().ParseArray( this, ja, parent_data, data.Name() );
                            break;
                        }
                        
                        data.Callback().ParseItem( this, json.opt( key ), parent_data, data.Name() );
                        break;
                    }
                }
            }
        }
        catch( Exception e ) 
        { 
            // Any exception, including one thrown by a callback, abandons the remaining keys of
            // this object.
            Log.d( "GameStick", "JSON error: exception = " + e.toString() ); 
        }
	}
	
	public void Parse( JSONParserData[] data_list, Object parent_data )
	{
	    try 
	    {
	        JSONObject json = new JSONObject( m_data );
	        Parse( json, data_list, parent_data );
	    }
	    catch( JSONException e )
        {
	        Log.d( "GameStick", "JSON error: exception = " + e.toString() );
	    }
	    
	}
	
	String m_data;
}
