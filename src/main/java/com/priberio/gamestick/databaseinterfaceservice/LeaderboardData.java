/*
 * Loads a leaderboard from a JSON file into a list of entries, each holding an avatar id, play
 * tag, score and position. The constructor reads the file, takes the "leaderBoard" array inside
 * the "body" object and wraps each element in an Entry. File and JSON errors are logged rather
 * than thrown, so callers always get an object whose list holds whatever was read before the
 * failure, possibly nothing.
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

// Manage leaderboard data.
public class LeaderboardData
{
    public class Entry
    {
        /**
         * Fields are read in order avatarId, userPlayTag, score, position; if one key is missing
         * the error is logged, the later fields keep their defaults (0 or null), and the Entry is
         * still added to the list.
         */
        Entry( JSONObject object )
        {
            try
            {
                m_avatar_id = object.getInt( "avatarId" );
                m_name = object.getString( "userPlayTag" );
                m_score = object.getInt( "score" );
                m_position = object.getInt( "position" );

            }
            catch( org.json.JSONException e )
            {
                Log.d( "GameStick", "JSON error: exception = " + e.toString() );
            }
        }
        
        public String Name()
        {
            return m_name;
        }

        public int Score()
        {
            return m_score;
        }

        public int AvatarID()
        {
            return m_avatar_id;
        }

        public int Position()
        {
            return m_position;
        }

        int m_avatar_id;
        String m_name;
        int m_score;
        int m_position;

    }

    /**
     * Only the first line of the file is parsed, so the whole JSON document must sit on one line.
     */
    LeaderboardData( String file_name )
    {
        BufferedReader json_file = null;
   
        try
        {
            json_file = new BufferedReader( new FileReader( file_name ) );
            String json_text = json_file.readLine();
            if( json_text == null )
            {
                // An empty file gives null here; the empty string then fails to parse, the JSON
                // error is logged and the list stays empty.
                json_text = "";
            }

            JSONObject root_node = new JSONObject( json_text );
            JSONObject body_node = root_node.getJSONObject( "body" );

            JSONArray leaderboard_node = body_node.getJSONArray( "leaderBoard" );

            for( int i = 0; i < leaderboard_node.length(); i++ )
            {
                JSONObject item = leaderboard_node.getJSONObject( i );

                // Entries added before a later element fails stay in the list, so a bad element
                // leaves a partial leaderboard.
                m_entries.add( new Entry( item ) );
            }
        }
        catch( IOException e )
        {
            Log.d( "GameStick", "File IO Error: exception = " + e.toString() );
        }            
        catch( org.json.JSONException e )
        {
            Log.d( "GameStick", "JSON error: exception = " + e.toString() );
        }
        finally
        {
            // Closing in finally releases the reader on success and after either caught error
            // alike.
            if( json_file != null )
            {
                try
                {
                    json_file.close();
                }
                catch( IOException e )
                {
                    Log.d( "GameStick", "json_file.close (): File IO Error: exception = " + e.toString() );
                }
            }
        }
    }
    
    /**
     * Returns the field itself, so changes the caller makes show up in later calls.
     */
    public Vector<Entry> GetEntries()
    {
        return m_entries;
    }

    Vector<Entry> m_entries = new Vector<Entry>();
}
