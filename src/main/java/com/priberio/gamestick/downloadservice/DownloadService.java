/*
 * Sends package-download, resource-download and cancel requests as intents to a separate
 * downloader service and passes its replies on to a caller-supplied IDownloadResponse. The
 * constructor starts a LooperThread and blocks until that thread has built its Messenger, so every
 * request intent can carry a messenger for replies. m_lock is shared by the constructor and the
 * thread for this start-up handshake. Replies arrive as Messages on the looper thread, where
 * ResponseHandler chooses a callback from the bundle's "id" and, after success or failure, deletes
 * the file at the reported destination.
 */
package com.priberio.gamestick.downloadservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;

public class DownloadService
{
    
    // send asynchronous messages to the activity when any download function completes or fails
    public interface IDownloadResponse
    {
        public void DownloadProgress( String url, int percentage_complete );
        public void DownloadSuccess( String url, String dest_path );
        public void DownloadFailed( String url, String message, String dest_path );
    }
    
    /**
     * Blocks the calling thread until the looper thread is ready; an interrupt is only logged and
     * the wait resumes, so the constructor returns only once the messenger exists.
     */
    public DownloadService( Context application_context, IDownloadResponse response )
    {
        // setup a thread with a message loop that can handle responses from the download service
        m_application_context = application_context;
        m_thread = new LooperThread( response );
        m_thread.start();
        
        synchronized( m_lock )
        {
            // Checking the flag under the lock before waiting covers a thread that became ready
            // before this point, and the loop also handles spurious wakeups.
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
    
    public void DownloadPackage( String url )
    {   
        RequestDownload( url, "com.priberio.gamestick.downloadservice.DOWNLOAD_PACKAGE_INTENT" );
    }

    public void DownloadResource( String url )
    {
        RequestDownload( url, "com.priberio.gamestick.downloadservice.DOWNLOAD_RESOURCE_INTENT" );
    }
    
    // pass new intent to request downloads to the downloader service
    void RequestDownload( String url, String intent_string )
    {
        // The action string chooses what the downloader does; the extras carry the url and the
        // messenger it replies through.
        Intent intent = new Intent( intent_string );
        intent.putExtra( "url", url );
        intent.putExtra( "response", m_thread.GetMessenger() );
        // Android 5+ refuses implicit service intents: address the console's service explicitly.
        ResolveInfo service = m_application_context.getPackageManager().resolveService( intent, 0 );
        // When no service resolves, the intent is sent without an explicit class.
        if( service != null ) intent.setClassName( service.serviceInfo.packageName, service.serviceInfo.name );
        m_application_context.startService( intent );
    }
    
    /**
     * Cancelling goes through the same path, with the url identifying which download to stop.
     */
    public void CancelDownload( String url )
    {
        RequestDownload( url, "com.priberio.gamestick.downloadservice.DOWNLOAD_CANCEL_INTENT" );
    }
    
    // thread with a message loop to handle responses from the downloader service
    class LooperThread extends Thread
    {
        public LooperThread( IDownloadResponse response )
        {
            m_response = response;
        }
        
        public void run()
        {
            // The looper must be prepared before the ResponseHandler is created, because a Handler
            // binds to the looper of the thread that builds it.
            Looper.prepare();
            
            m_messenger = new Messenger( new ResponseHandler( m_response ) );
            synchronized( m_lock )
            {
                // Set only after m_messenger is assigned, so GetMessenger returns a non-null
                // messenger once Ready is true.
                m_ready = true;
                m_lock.notifyAll();
            }
            
            // From here every IDownloadResponse callback runs on this thread, not on the caller's
            // thread.
            Looper.loop();
        }
        
        public Messenger GetMessenger()
        {
            return m_messenger;
        }
        
        public boolean Ready()
        {
            return m_ready;
        }
        
        Messenger m_messenger;
        IDownloadResponse m_response;
        boolean m_ready = false;
    }
    
    // handler of responses from the downloader. Passes those responses on to the given object
    class ResponseHandler extends Handler
    {
        public ResponseHandler( IDownloadResponse response )
        {
            m_response = response;
        }
        
        @Override
        public void handleMessage( Message message )
        {
            Bundle bundle = message.getData();
            // Ids are 0 for progress, 1 for success and 2 for failure; any other id is ignored.
            switch( bundle.getInt( "id" ) )
            {
                case 1: // success
                {
                    // The destination file is deleted right after this call returns, so a receiver
                    // that needs it must copy or move it inside DownloadSuccess.
                    m_response.DownloadSuccess( bundle.getString( "url" ), bundle.getString( "destination" ) );
                    
                    // Tidy up any temporary file left due to a completed download
                    String temp_path = bundle.getString( "destination" );
                    // A null or empty destination skips the delete, and the result of delete is
                    // not checked.
                    if( temp_path != null && temp_path.length() > 0 )
                    {
                        File temp_file = new File( temp_path );
                        if( temp_file.exists() )
                            temp_file.delete();
                    }
                }
                break;
                case 0: // progress
                {
                    m_response.DownloadProgress( bundle.getString( "url" ), bundle.getInt( "progress" ) );
                }
                break;
                case 2: // failed
                {
                    // Failure gets the same clean-up as success: any file left at the destination
                    // is deleted after the callback returns.
                    m_response.DownloadFailed( bundle.getString( "url" ), bundle.getString( "message" ), bundle.getString( "destination" ) );
                    
                    // Tidy up any temporary file left in a failed download
                    String temp_path = bundle.getString( "destination" );
                    if( temp_path != null && temp_path.length() > 0 )
                    {
                        File temp_file = new File( temp_path );
                        if( temp_file.exists() )
                            temp_file.delete();
                    }
                }
                break;
                default:
                break;
            }
        }
        
        IDownloadResponse m_response;
    }
    
    Object m_lock = new Object();
    LooperThread m_thread;
    Context m_application_context;
}
