/*
 * Pairs a JSON key name with the Callback that JSONParser invokes when an object contains that
 * key.
 */
package com.priberio.gamestick.databaseinterfaceservice;

public class JSONParserData 
{
    public JSONParserData( String name, Callback callback ) 
    { 
        m_name = name;
        m_callback = callback;
    }
    
    public String Name() { return m_name; }
    public Callback Callback() { return m_callback; }
    
    String m_name;
    Callback m_callback;
}
