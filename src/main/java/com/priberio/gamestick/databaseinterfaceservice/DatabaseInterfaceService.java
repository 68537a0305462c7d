/*
 * Sends game requests (leaderboards, saved state, achievements, analytics, in-app purchases) to a
 * separate Android service as intents, and turns the replies into calls on an
 * IJavaDatabaseInterfaceResponse. Each public request method builds an intent with CreateIntent,
 * adds its own extras and hands it to DispatchDatabaseRequest. The intent carries a Messenger
 * whose handler runs on a private looper thread. That handler looks up the ResponseDelegate for
 * the request in m_response_handlers, the delegate parses the reply file named by "destination",
 * and the handler then deletes that file. The constructor blocks until the looper thread has
 * created its Messenger, so requests can be made as soon as it returns.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseInterfaceService
{
    /**
     * Each constant carries the string sent as the "request" extra. Its ordinal is sent as
     * "request_id" and mapped back through values() in the handler, so reordering the constants
     * changes which request a returned index names.
     */
    public enum Request 
	{
	    LeaderBoard_GetTop50		    ( "leaderboard_gettop50" ),
	    LeaderBoard_GetRange		    ( "leaderboard_getrange" ),
	    LeaderBoard_GetNearest		    ( "leaderboard_getnearest" ),
	    LeaderBoard_SaveScore		    ( "leaderboard_savescore" ),
	    Game_SaveState 				( "game_savestate" ),
	    Game_LoadState				( "game_loadstate" ),
	    Achievement_GetAllAchievements  ( "achievement_getallachievements" ),
	    Achievement_SetAchievementComplete ( "achievement_setachievementcomplete" ),
	    Analytics_GameEvent			    ( "analytic_gameevent" ),
		InAppPurchase_GetPurchasedItems ( "inapppurchase_getpurchaseditems" ),
		InAppPurchase_GetItemsForPurchase ( "inapppurchase_getitemsforpurchase" ),
		InAppPurchase_PurchaseItem ( "inapppurchase_purchaseitem" ),
		InAppPurchase_GetPurchasedItemURL ( "inapppurchase_getpurchaseditemurl" );
	    
	    private Request( String request ) { m_request = request; }
	    public String RequestID() { return m_request; }
	    
	    private String m_request;
	}

    //
    // Response delegates:
    //
    class JavaResponseHandler extends Handler
    {
        /**
         * Built inside the looper thread's run, so the implicit no-argument Handler
         * superconstructor binds it to that thread's Looper. The delegates map is the outer
         * service's own map, passed by reference.
         */
        public JavaResponseHandler( IJavaDatabaseInterfaceResponse response, TreeMap<Request, ResponseDelegate> delegates )
        {
            m_response = response;
            m_delegates = delegates;
        }
        
        @Override
        public void handleMessage( Message message )
        {
            Bundle data = message.getData();
            // The ordinal that CreateIntent sent comes back as "request_id". An index outside the
            // enum's range throws here, before any callback runs.
            Request req_id = Request.values()[ data.getInt( "request_id" ) ];
            // Id 1 means success and 2 means failure. Any other value reaches neither callback but
            // still gets the file cleanup below.
            switch( data.getInt( "id" ) ) 
            {
            case 1: // request succeeded
	            Log.d( "GameStick", "Database Request Success (JAVA)" );
	            // A success with no registered delegate is reported through DatabaseRequestFailed
	            // with the error code "no_response_delegate" and an empty extra.
	            if( m_delegates.get( req_id ) != null )
	            {
	            	m_delegates.get( req_id ).HandleResponse( data, m_response, data.getInt( "user_data" ) );
	            }
	            else
	            {
	            	m_response.DatabaseRequestFailed( req_id, "no_response_delegate", "", data.getInt( "user_data" ) );
	            }
                break;

            case 2: // request failed
	            Log.d( "GameStick", "Database Request Failed (JAVA)" );
	            m_response.DatabaseRequestFailed( req_id,
	            								  data.getString( "error_code" ), 
	            								  data.getString( "extra" ),
	            								  data.getInt( "user_data" ) );
                break;
            }
            
            //
            // Clean up temporary file used to send the data if there was one:
            //
            String destination = data.getString( "destination" );
            // Runs after the callbacks, so delegates must read the reply file synchronously and
            // not keep its path. Game_LoadState's data, for example, is already decoded into
            // memory by this point.
            if( destination != null && 
            	destination.length() > 0 )
            {
            	File destination_file = new File( destination );
            	if( destination_file.exists() )
            	{
            		Log.d( "GameStick", "Deleting file (JAVA): " + destination );
            		destination_file.delete();
            	}
            }
        }
        
        IJavaDatabaseInterfaceResponse m_response;
		TreeMap<Request, ResponseDelegate> m_delegates;
    }
    
    /**
     * Every callback receives the user_data integer that was passed to the matching request
     * method, so callers can pair replies with requests. The calls arrive on the service's looper
     * thread, not on the thread that made the request.
     */
    public interface IJavaDatabaseInterfaceResponse
    {
        public void Analytics_GameEvent_Response( int user_data );
    	public void Achievement_GetAllAchievements_Response( Achievements achievements, int user_data );
        public void Achievement_SetAchievementComplete_Response( int user_data );
    	public void Game_SaveState_Response( int user_data );
    	public void Game_LoadState_Response( InputStream stream, int user_data );
    	public void LeaderBoard_GetTop50_Response( LeaderboardData leaderboard_data, int user_data );
        public void LeaderBoard_GetRange_Response( LeaderboardData leaderboard_data, int user_data );
        public void LeaderBoard_GetNearest_Response( LeaderboardData leaderboard_data, int user_data );
        public void LeaderBoard_SaveScore_Response( int user_data );
        public void InAppPurchase_GetItemsForPurchase_Response( AppItems items, int user_data );
        public void InAppPurchase_GetPurchasedItems_Response( AppItems items, int user_data );
        public void InAppPurchase_PurchaseItem_Response( boolean result, int user_data );
        public void InAppPurchase_GetPurchasedItemURL_Response( String url, int user_data );
    	public void DatabaseRequestFailed( Request request, String error_code, String extra, int user_data );
    }
    
    /**
     * Turns one successful reply Bundle into the matching typed callback. The constructor
     * registers one instance for each Request.
     */
    abstract class ResponseDelegate
	{
		abstract void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data );
	}
    
    //
    // Looper Threads:
    //
    abstract class LooperThread extends Thread
    {
        protected LooperThread()
        {
        }
        
        /**
         * Looper.prepare must come before GetHandler so that the new Handler attaches to this
         * thread. m_ready is set and waiters are notified under the outer m_lock only after
         * m_messenger is assigned. Looper.loop then blocks for the rest of the thread's life.
         */
        public void run()
        {
            Looper.prepare();
            m_messenger = new Messenger( GetHandler() );
            synchronized( m_lock )
            {
            	m_ready = true;
            	m_lock.notifyAll();
            }
            Looper.loop();
        }
        public abstract Handler GetHandler();
        public Messenger GetMessenger() { return m_messenger; }
        /**
         * The constructor reads this only while it holds m_lock, which also makes the earlier
         * m_messenger write visible to the constructing thread.
         */
        boolean Ready() { return m_ready; }
        Messenger m_messenger;
        boolean m_ready = false;
    }
    
    /**
     * Supplies a JavaResponseHandler that reports to the given response object through the shared
     * delegate map.
     */
    class JavaLooperThread extends LooperThread
    {
        public JavaLooperThread( IJavaDatabaseInterfaceResponse response, TreeMap<Request, ResponseDelegate> delegates )
        {
            super();
            m_response = response;
            m_delegates = delegates;
        }
        
        @Override
        public Handler GetHandler()
        {
            return new JavaResponseHandler( m_response, m_delegates );
        }
        
        
        IJavaDatabaseInterfaceResponse m_response;
		TreeMap<Request, ResponseDelegate> m_delegates;
    }
    
    
    /**
     * Guards m_ready and is the monitor that the constructor waits on until the looper thread
     * signals.
     */
    Object m_lock = new Object();
    /**
     * Filled in the constructor before the looper thread starts; afterwards the handler only reads
     * it. As a TreeMap with enum keys, it orders entries by ordinal.
     */
    TreeMap<Request, ResponseDelegate> m_response_handlers = new TreeMap<Request, ResponseDelegate>();
    
    //
    // Java API functions:
    //
	public DatabaseInterfaceService( Context application_context, IJavaDatabaseInterfaceResponse response )
	{
		//
		// Setup default response handlers:
		//
		m_response_handlers.put( Request.LeaderBoard_GetTop50, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				// The reply's data is a file path stored under "destination". Leaderboard,
				// achievement and item replies hand that path to their parser types, while save,
				// score, completion and analytics replies pass only user_data.
				response.LeaderBoard_GetTop50_Response( new LeaderboardData( data.getString( "destination" ) ), user_data );
			}
		} );
		m_response_handlers.put( Request.LeaderBoard_GetRange, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.LeaderBoard_GetRange_Response( new LeaderboardData( data.getString( "destination" ) ), user_data );
			}
		} );
		m_response_handlers.put( Request.LeaderBoard_GetNearest, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.LeaderBoard_GetNearest_Response( new LeaderboardData( data.getString( "destination" ) ), user_data );
			}
		} );
		m_response_handlers.put( Request.LeaderBoard_SaveScore, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.LeaderBoard_SaveScore_Response( user_data );
			}
		} );
		m_response_handlers.put( Request.Game_SaveState, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.Game_SaveState_Response( user_data );
			}
		});
		m_response_handlers.put( Request.Game_LoadState, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				// The stream is null when the file cannot be read or lacks body.gameState. That
				// null is still passed to Game_LoadState_Response rather than reported as a
				// failure.
				InputStream data_stream = new GameState( response ).GetData( data.getString( "destination" ) );
				response.Game_LoadState_Response( data_stream, user_data );
			}
		} );
		m_response_handlers.put( Request.Achievement_GetAllAchievements, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.Achievement_GetAllAchievements_Response( new Achievements( data.getString( "destination" ) ), user_data );
			}
		} );
		m_response_handlers.put( Request.Achievement_SetAchievementComplete, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.Achievement_SetAchievementComplete_Response( user_data );
			}
		});
		m_response_handlers.put( Request.Analytics_GameEvent, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.Analytics_GameEvent_Response( user_data );
			}
		} );
		m_response_handlers.put( Request.InAppPurchase_GetPurchasedItems, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.InAppPurchase_GetPurchasedItems_Response( new AppItems( data.getString( "destination" ) ), user_data );
			}
		} );
		m_response_handlers.put( Request.InAppPurchase_GetItemsForPurchase, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				response.InAppPurchase_GetItemsForPurchase_Response( new AppItems( data.getString( "destination" ) ), user_data );
			}
		} );
		m_response_handlers.put( Request.InAppPurchase_PurchaseItem, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				// Only a boolean reaches the caller, and PurchaseItem turns any read or parse
				// problem into false.
				response.InAppPurchase_PurchaseItem_Response( new PurchaseItem( data.getString( "destination" ) ).Bought(), user_data );
			}
		} );
		m_response_handlers.put( Request.InAppPurchase_GetPurchasedItemURL, new ResponseDelegate()
		{
			@Override
			public void HandleResponse( Bundle data, IJavaDatabaseInterfaceResponse response, int user_data )
			{
				// Passes the first item's URL, or an empty string when the reply lists no items.
				response.InAppPurchase_GetPurchasedItemURL_Response( new PurchasedItemURL( data.getString( "destination" ) ).GetURL(), user_data );
			}
		} );
		
	    m_application_context = application_context;
	    
        // The thread gets this same map, not a copy. Every put above happens before start(), which
        // makes the entries visible to the looper thread.
        m_thread = new JavaLooperThread( response, m_response_handlers );
        m_thread.start();
        
        synchronized( m_lock )
        {
            // Loops on Ready() so that spurious wakeups keep waiting. An interrupt is only logged
            // and the wait resumes, so the constructor returns only once the Messenger exists.
            while( !m_thread.Ready() )
            {
                try
                {
                    m_lock.wait();
                }
                catch( InterruptedException e )
                {
                    Log.d( "GameStick", "Interrupted exception: " + e );
                }
            }
        }
	}
	
    /// @brief Used to setup a request intent.
    Intent CreateIntent( Request request, int user_data )
    {
        // Every request shares this action plus five extras: the string id, the ordinal used to
        // route the reply, the caller's package name, the Messenger for the reply, and user_data,
        // which the handler reads back from the reply.
        Intent request_intent = new Intent( "com.priberio.gamestick.databaseinterfaceservice.DATABASE_REQUEST_INTENT" );
        request_intent.putExtra( "request", request.RequestID() );
        request_intent.putExtra( "request_id", request.ordinal() );
        request_intent.putExtra( "application_package_name", m_application_context.getPackageName() );
        request_intent.putExtra( "response", m_thread.GetMessenger() );
        request_intent.putExtra( "user_data", user_data );
        return request_intent;
    }
    
    void DispatchDatabaseRequest( Intent request_intent )
    {
        // Android 5+ refuses implicit service intents: address the console's service explicitly.
        ResolveInfo service = m_application_context.getPackageManager().resolveService( request_intent, 0 );
        // When nothing resolves, the intent stays implicit and startService is still attempted.
        if( service != null ) request_intent.setClassName( service.serviceInfo.packageName, service.serviceInfo.name );
        m_application_context.startService( request_intent );
    }
	
	//
	// Leaderboard API:
	//
	public void LeaderBoard_GetTop50( int user_data )
	{
	    Intent request_intent = CreateIntent( Request.LeaderBoard_GetTop50, user_data );
	    DispatchDatabaseRequest( request_intent );
	}

	public void LeaderBoard_GetRange( int from, int to, int user_data )
	{
	    Intent request_intent = CreateIntent( Request.LeaderBoard_GetRange, user_data );
	    // Bounds are sent as decimal strings; for example, from=1 and to=50 become "1" and "50".
	    request_intent.putExtra( "from", String.format( "%d", from ) );
	    request_intent.putExtra( "to", String.format( "%d", to ) );
	    DispatchDatabaseRequest( request_intent );
	}
	
	public void LeaderBoard_GetNearest( int range, boolean ascending, int user_data )
	{
	    Intent request_intent = CreateIntent( Request.LeaderBoard_GetNearest, user_data );
	    request_intent.putExtra( "range", String.format( "%d", range ) );
		// The boolean is sent as the literal text "asc" or "desc".
		request_intent.putExtra( "sort", ascending ? "asc" : "desc" );
	    DispatchDatabaseRequest( request_intent );
	}

	public void LeaderBoard_SaveScore( int score, int user_data )
	{
	    Intent request_intent = CreateIntent( Request.LeaderBoard_SaveScore, user_data );
	    request_intent.putExtra( "score", String.format( "%d", score ) );
		// The data extra is the four-letter text "null", not an absent value.
		request_intent.putExtra( "data", "null" );
	    DispatchDatabaseRequest( request_intent );
	}
	
	//
	// Game State API:
	//
	public void Game_SaveState( byte[] data, int user_data )
	{
	    Intent request_intent = CreateIntent( Request.Game_SaveState, user_data );
	    // Bytes are sent as Base64 text; for example, {1,2,3} becomes "AQID". On load,
	    // GameState.GetData decodes the Base64 gameState field of the reply.
	    byte[] encoded = Base64.encodeBase64( data );
	    request_intent.putExtra( "data", new String( encoded ) );
	    DispatchDatabaseRequest( request_intent );
	}
	
	public void Game_LoadState( int user_data )
	{
	    Intent request_intent = CreateIntent( Request.Game_LoadState, user_data );
	    DispatchDatabaseRequest( request_intent );
	}
	
	//
	// Achievements API:
	//
	public void Achievement_GetAllAchievements( int user_data )
	{
	    Intent request_intent = CreateIntent( Request.Achievement_GetAllAchievements, user_data );
	    DispatchDatabaseRequest( request_intent );
	}
	
	public void Achievement_SetAchievementComplete( String achievements_id, int user_data )
	{
	   
		Intent request_intent = CreateIntent( Request.Achievement_SetAchievementComplete, user_data );
	    request_intent.putExtra( "achievementid", achievements_id );
	    DispatchDatabaseRequest( request_intent );
	}
	
	//
	// Analytics API:
	//
	public void Analytics_GameEvent( Map<String, String>hashMap, int user_data )
	{
	    Intent request_intent = CreateIntent( Request.Analytics_GameEvent, user_data );
	    // Builds comma-joined quoted pairs without braces around them. A map {level=3, mode=hard}
	    // yields "level":"3","mode":"hard" in the map's iteration order, and an empty map yields
	    // an empty string.
	    String separator = "";
	    StringBuilder hash_map_builder = new StringBuilder();
	    for ( Map.Entry<String, String> entry : hashMap.entrySet() )
        {
	        hash_map_builder.append( separator + JSONObject.quote( entry.getKey() ) + ":" + JSONObject.quote( entry.getValue() ) );
	        // The separator is empty only for the first pair, so no leading comma appears.
	        separator = ",";
	    }
	    String event_data = hash_map_builder.toString();
	    request_intent.putExtra( "hashmap", event_data );
	    DispatchDatabaseRequest( request_intent );
	}
	
	//
	// In App Purchase API:
	//
	public void InAppPurchase_GetPurchasedItems( int user_data )
	{
	    Intent request_intent = CreateIntent( Request.InAppPurchase_GetPurchasedItems, user_data );
	    DispatchDatabaseRequest( request_intent );
	}
	
	public void InAppPurchase_GetItemsForPurchase( int user_data )
	{
	    Intent request_intent = CreateIntent( Request.InAppPurchase_GetItemsForPurchase, user_data );
	    DispatchDatabaseRequest( request_intent );
	}
	
	public void InAppPurchase_PurchaseItem( String item_id, int user_data )
	{
	    Intent request_intent = CreateIntent( Request.InAppPurchase_PurchaseItem, user_data );
        request_intent.putExtra( "itemid", item_id );
	    DispatchDatabaseRequest( request_intent );
	}
	
	public void InAppPurchase_GetPurchasedItemURL( String item_id, int user_data )
	{
	    Intent request_intent = CreateIntent( Request.InAppPurchase_GetPurchasedItemURL, user_data );
	    request_intent.putExtra( "itemid", item_id );
	    DispatchDatabaseRequest( request_intent );
	}
	
	Context m_application_context;
	/**
	 * Started in the constructor; its Messenger goes into every request intent.
	 */
	LooperThread m_thread;
	
	//
	// Local types to the DatabaseInterfaceService:
	//
	class PurchasedItemURL
    {
        /**
         * Parses the reply file as AppItems and keeps only the first item's URL. m_url stays empty
         * when no items were parsed.
         */
        PurchasedItemURL( String json_file_path )
        {
            // Parse all of the item URL's:
            AppItems app_items = new AppItems( json_file_path );
            m_url = "";
            if( !app_items.GetItems().isEmpty() )
            {
                m_url = app_items.GetItems().get( 0 ).URL();
            }
        }
        
        String GetURL()
        {
            return m_url;
        }
        
        String m_url;
    }
	
    class PurchaseItem
    {
        /**
         * Reads only the first line of the file, as one JSON object. Bought becomes true only when
         * body.success is true and body.action equals "CLOSEPAYMENT"; any IO or JSON exception is
         * logged and leaves it false.
         */
        PurchaseItem( String json_file_path )
        {
            m_bought = false;
            
            BufferedReader json_file = null;
            try
            {
                // Attempt to read the json file:
                json_file = new BufferedReader( new FileReader( json_file_path ) );

                String json_data = json_file.readLine();
                JSONObject json_object = new JSONObject( json_data );
                JSONObject json_body = json_object.getJSONObject( "body" );

                if( json_body.getBoolean( "success" ) &&
                	json_body.getString( "action" ).equals( "CLOSEPAYMENT" ) )
                {
                    m_bought = true;
                }
            }
            catch( IOException e ) 
            { 
                Log.d( "GameStick", "File IO Error: exception = " + e.toString() ); 
            }
            catch( JSONException e ) 
            { 
                Log.d( "GameStick", "JSON error: exception = " + e.toString() ); 
            }
            finally
            {
                // The reader is closed whether parsing succeeded or threw, and a failure to close
                // is only logged.
                try
                {
                    if( json_file != null )
                    {
                        json_file.close();
                    }
                }
                catch( IOException e ) 
                { 
                    Log.d( "GameStick", "json_file.close (): File IO Error: exception = " + e.toString() ); 
                }
            }
            
            return;
        }
        
        boolean Bought()
        {
            return m_bought;
        }

        boolean m_bought;
    }
    
    class GameState
    {
        GameState( IJavaDatabaseInterfaceResponse response )
        {
        }
        
        /// @brief Used to load a game state from a file:
        InputStream GetData( String filename )
        {
            // Returns null unless every step succeeds. The first line must be a JSON object whose
            // body holds a Base64 gameState string.
            InputStream binary_data_stream = null;
            JSONObject json_body = null;

            BufferedReader json_file = null;
            try
            {
                // Attempt to read the json file:
                json_file = new BufferedReader( new FileReader( filename ) );

                String json_data = json_file.readLine();
                // An empty file makes readLine return null. Replacing it with "" makes the
                // JSONObject constructor throw a JSONException, which the catch below logs,
                // leaving the result null.
                if( json_data == null )
                {
                    json_data = "";
                }
                JSONObject json_object = new JSONObject( json_data );
                json_body = json_object.getJSONObject( "body" );
                
                Log.d( "GameStick", "Base64 data is : " + json_body.getString( "gameState" ) );
                byte[] encoded = json_body.getString( "gameState" ).getBytes();
                Base64 b64 = new Base64();
                byte[] buffer = b64.decode( encoded );
                // The decoded bytes are held in memory, so the stream stays readable after the
                // handler deletes the reply file.
                binary_data_stream = new ByteArrayInputStream( buffer );
            }
            catch( IOException e ) 
            { 
                Log.d( "GameStick", "File IO Error: exception = " + e.toString() ); 
            }
            catch( JSONException e ) 
            { 
                Log.d( "GameStick", "JSON error: exception = " + e.toString() ); 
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
                catch( IOException e ) 
                { 
                    Log.d( "GameStick", "json_file.close (): File IO Error: exception = " + e.toString() ); 
                }
            }
            
            return binary_data_stream;
        }
    }
}
