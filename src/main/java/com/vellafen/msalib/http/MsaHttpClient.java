/*
 * Sends this library's server traffic and returns each reply body as a string, through one shared
 * instance. URL templates are filled in from app, language, profile and tournament values. GETs
 * use HttpURLConnection, and POSTs use either HttpURLConnection or Apache HttpClient, depending on
 * MsaLib.useApacheHttpClient(). Callers queue text fragments with addParamsToHttpPost;
 * makeHttpPostWithQueuedParams wraps them in a JSON object, posts them to the synchronize
 * endpoint, decrypts the reply and then drops only the fragments it sent. initApiCalls must run
 * before any method that formats the templates, since String.format throws NullPointerException on
 * a null format.
 */
package com.vellafen.msalib.http;

import android.util.Log;

import com.vellafen.msalib.CrypterSession;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.language.MsaLanguageManager;
import com.vellafen.msalib.profile.MsaProfileManager;
import com.vellafen.msalib.tournaments.MsaTournament;
import com.vellafen.msalib.tournaments.MsaTournamentsManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MsaHttpClient
{
	/**
	 * Null until initApiCalls runs. In the two startup templates the placeholders are, in order:
	 * app id and language (%s), pid, tid, achievements timestamp and tournament timestamp (%d),
	 * then country and udid (%s).
	 */
	static String API_CALL_SUBMIT_ALL_DATA;
	static String API_CALL_GET_ALL_DATA;
	static String API_CALL_GET_ALL_DATA_SLEEP;
	/**
	 * Each request method replaces this shared connection; the synchronized methods keep two
	 * requests from using it at once.
	 */
	HttpURLConnection m_connection = null;
	private StringBuilder m_params = null;
	/** Guards m_params; a post holds the instance lock while it waits for its reply. */
	private final Object m_paramsLock = new Object();
	private CrypterSession m_crypter = new CrypterSession();
	
	/**
	 * Milliseconds, used as both the connect and the read timeout, so a stalled request gives up
	 * after 20 seconds at each stage.
	 */
	static final int CONNECTION_TIMEOUT = 20000;
	
	public void initApiCalls()
	{
		API_CALL_SUBMIT_ALL_DATA = MsaLib.SERVER_API_ADDRESS + "Synchronize/appid/%s/lang/%s/protocol/2/type/1";
		API_CALL_GET_ALL_DATA = MsaLib.SERVER_API_ADDRESS + "AggregateStartUp/appid/%s/lang/%s/pid/%d/tid/%d/protocol/3/type/1/cts/%d/cts_tour/%d/country/%s/udid/%s";
		API_CALL_GET_ALL_DATA_SLEEP = MsaLib.SERVER_API_ADDRESS + "AggregateStartUpSleep/appid/%s/lang/%s/pid/%d/tid/%d/protocol/3/type/1/cts/%d/cts_tour/%d/country/%s/udid/%s";
	}
	
	/**
	 * Singleton
	 */
    private static MsaHttpClient sharedInstance = null;
    
    private MsaHttpClient()
    {

    }
    
    /**
     * Synchronized so that two threads calling first at the same moment cannot create two
     * instances.
     */
    public static synchronized MsaHttpClient getInstance()
    {
    	if (sharedInstance == null)
    	{
    		sharedInstance = new MsaHttpClient();
    	}
    	return sharedInstance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
       // Throwing here keeps the single instance from being copied through clone().
       throw new CloneNotSupportedException();
    }
    
    /**
     * Returns "" when the library is disabled and null after any IOException, including timeouts.
     * Otherwise it returns the body with line breaks dropped, since readLine strips terminators
     * and lines are joined without separators: "a\nb" becomes "ab".
     */
    public synchronized String makeHttpRequest(String url)
    {
    	if (MsaLib.isMsaLibDisabled())
    	{
    		return "";
    	}
    	
    	String content = null;	    	
    	BufferedReader reader = null;
        StringBuilder sb; 
        try
        {
                // Create connection
        	m_connection = (HttpURLConnection) new URL(url).openConnection();
        	m_connection.setUseCaches(false);
        	m_connection.setConnectTimeout(CONNECTION_TIMEOUT);
        	m_connection.setReadTimeout(CONNECTION_TIMEOUT);
        	m_connection.setRequestMethod("GET");
        	m_connection.setDoOutput(true);
           
        	// HttpURLConnection.getInputStream throws IOException for error statuses such as 404,
        	// so those replies also end in a null return.
        	reader = new BufferedReader(new InputStreamReader(m_connection.getInputStream())); 
           
        	sb = new StringBuilder();
        	String line = "";
            
        	while ((line = reader.readLine()) != null)
        	{
        		sb.append(line);
        	}
        	    
        	content = sb.toString();  
        }
        catch (MalformedURLException e) 
        {
        	// MalformedURLException is an IOException; both cases are only printed, and content
        	// stays null.
        	e.printStackTrace();
        } catch (IOException e)
        {
        	e.printStackTrace();
        }
        finally
        {
            if (m_connection != null)
            {
            	m_connection.disconnect();
            }
            if (reader != null)
            {
                try
                {
                	reader.close();
                } 
                catch (Exception e)
                {
                }
            }
        }

        return content;
    }

    /**
     * Follows the same return rules as makeHttpRequest. The disabled check comes before the Apache
     * branch, so the delegate is also skipped when the library is disabled.
     */
    public synchronized String makeHttpPost(String request, String content)
    {
    	if (MsaLib.isMsaLibDisabled())
    	{
    		return "";
    	}
    	
    	if (MsaLib.useApacheHttpClient())
    	{
    		return makeHttpPostUsingHttpClient(request, content);
    	}    	
    	
        String responseStr = null;
        DataOutputStream out = null;
        BufferedReader reader = null;
        
        try
        {
                URL auxUrl = new URL(request);
                // Create connection
                m_connection = (HttpURLConnection) auxUrl.openConnection();
                m_connection.setUseCaches(false);
                m_connection.setConnectTimeout(CONNECTION_TIMEOUT);
                m_connection.setReadTimeout(CONNECTION_TIMEOUT);
        		m_connection.setRequestMethod("POST");
                m_connection.setDoOutput(true);
                m_connection.setDoInput(true);
                out = new DataOutputStream(m_connection.getOutputStream());
                // writeBytes sends only the low eight bits of each char, so the content is
                // expected to be single-byte text.
                out.writeBytes(content);
                out.flush();
                // The request body must be complete and closed before getInputStream is called to
                // read the reply.
                out.close();
                reader = new BufferedReader(new InputStreamReader(m_connection.getInputStream())); 
                String line = "";
                StringBuilder sb = new StringBuilder();
                while((line = reader.readLine()) != null)
                {
                	sb.append(line);
                }
                if (MsaLib.getDebugMode())
                {
                	// The debug log contains the full request URL, the parameters and the reply.
                	Log.i("SERVER POST", "req:"+request+" ,params:"+content+" ,resp:"+sb.toString());
                }
                responseStr = sb.toString();
        }
        catch (MalformedURLException e) 
        {
                e.printStackTrace();
        } 
        catch (IOException e)
        {
                e.printStackTrace();
        }
        finally
        {
            if (m_connection != null)
            {
            	m_connection.disconnect();
            }
            if (reader != null)
            {
            	try
            	{
            		reader.close();
            	}
	    	    catch (Exception e)
	    	    {
	    	    }
            }
        }       
        return responseStr;
    }
    
    /**
     * Creates a new DefaultHttpClient on each call. Returns the entity body as text, or null on a
     * protocol or I/O error. For example, content json={"a":1} is sent as the form field json with
     * the value {"a":1}.
     */
    public synchronized String makeHttpPostUsingHttpClient(String request, String content)
    {
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(request);
    	
    	try 
    	{
    		System.out.println("executing request " + httppost.getRequestLine());
    		
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		
    		// Strip the "json=" prefix; the value is sent as the "json" form field
    		String contentAux = content.replace("json=", "");
    		// replace removes every occurrence, not only a leading one, so a value that contains
    		// json= inside it is changed too.
    		contentAux = contentAux.replace("\"json\"=", "");
    		
    		nameValuePairs.add(new BasicNameValuePair("json", contentAux));
    		    		
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    		    		
    	    // Execute HTTP Post Request
    	    HttpResponse response = httpclient.execute(httppost);
    	    response.getEntity();
    	    return EntityUtils.toString(response.getEntity());
    	} 
    	catch (ClientProtocolException e) 
    	{
    	} 
    	catch (IOException e) 
    	{
    	}
    	return null;
    }
    
    /**
     * Fragments are appended raw, and each one must end with a separator, because the sender
     * overwrites the last character with '}'. For example, "a":1,"b":2, is sent as
     * json={"a":1,"b":2}.
     */
    public void addParamsToHttpPost(String params)
    {
    	synchronized (m_paramsLock)
    	{
    		if (m_params == null)
    		{
    			m_params = new StringBuilder();
    		}
    		m_params.append(params);
    	}
    }
    
    /**
     * Returns "" when the library is disabled or nothing is queued. Returns null when the post
     * fails or the reply is not the expected JSON. Params that another thread queues while the post
     * waits for its reply stay queued for the next call.
     */
    public synchronized String makeHttpPostWithQueuedParams()
    {
    	StringBuilder queue;
    	String queued;
    	synchronized (m_paramsLock)
    	{
    		if (MsaLib.isMsaLibDisabled() || (m_params == null) || (m_params.length() == 0))
    		{
    			return "";
    		}
    		// Keeps the identity of the buffer that was sent. If clearAllParams runs during the
    		// post, the buffer that follows is a different object and is left untouched.
    		queue = m_params;
    		// A snapshot taken under the lock. Text appended later lies beyond queued.length(): if
    		// 10 characters are sent and 5 arrive meanwhile, the delete at the end leaves those 5.
    		queued = m_params.toString();
    	}
    	
    	String request = String.format(API_CALL_SUBMIT_ALL_DATA, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage());
    	StringBuffer sbContent = new StringBuffer();
    	
    	sbContent.append("json={");
    	sbContent.append(queued);
    	// The last queued character is replaced by the closing brace
    	sbContent.setCharAt(sbContent.length() - 1, '}');
    	    	
    	String response;
    	try
    	{ 
    		// getInstance returns this same object, and the synchronized lock is reentrant, so the
    		// instance lock stays held while the post waits for its reply.
    		response = MsaHttpClient.getInstance().makeHttpPost(request, sbContent.toString());
    		if (response == null)
			{
				return null;
			}
    		// The server answers with an encrypted payload and its hex IV
    		JSONObject joCrypted = new JSONObject(response);
			// Takes the first 32 hex characters, which are 16 bytes, as the IV. A shorter string
			// throws StringIndexOutOfBoundsException, which is not caught here.
			String ivCrypted = joCrypted.getString("iv").substring(0, 32);
			String requestCrypted = joCrypted.getString("request");
			CrypterSession crypter = new CrypterSession();
			// The key bytes and the decrypted text both use the platform default charset.
			response = new String(crypter.decrypt(MsaLib.getCrypterKey().getBytes(),
							 					  CrypterSession.hexToByte(ivCrypted), 
							                      CrypterSession.hexToByte(requestCrypted)));
			if (MsaLib.getDebugMode())
			{
				Log.i("SERVER synchronize", 
    				   "content: " + sbContent.toString() +
    				   " response: " + response); 
			}
			// The sent params leave the queue only after a response was decrypted. A null response
			// or a JSON error keeps the queued params, so the next call sends them again. An
			// exception thrown by the decrypt call is not caught here.
			synchronized (m_paramsLock)
			{
				if (m_params == queue)
				{
					m_params.delete(0, queued.length());
				}
			}
    	}
    	catch (JSONException jsonExc)
    	{    		
    		return null;
    	}
    	
    	return response;
    }
    
    public void clearAllParams()
    {
    	synchronized (m_paramsLock)
    	{
    		m_params = null;
    	}
    }
	
    public String makeHttpRequestLoadAllData(boolean bUseDelayedServerCall)
    {
    	// Not synchronized itself. Serialization comes from makeHttpRequest, which this method
    	// calls last.
    	if (MsaLib.isMsaLibDisabled())
    	{
    		return "";
    	}
    	
    	// When there is no current tournament, tid and cts_tour are both sent as 0.
    	int tournamentId = 0;
    	long tournamentTimestamp = 0;
    	MsaTournament currentTournament = MsaTournamentsManager.getInstance().getCurrentTournament();
    	if (currentTournament != null)
    	{
    		tournamentId = currentTournament.getIdentifier();
    		tournamentTimestamp = currentTournament.getTimestamp();
    	}   
    	long pid = MsaProfileManager.getInstance().getMyProfile().getIdentifier();
    	// A profile identifier of 0 means the player is unregistered, so the not-registered player
    	// id is sent as pid.
    	if (pid == 0)
    	{
    		pid = MsaProfileManager.getInstance().getMyProfile().getNotRegisteredPlayerId();
    	}
    	else
    	{
    		pid = MsaProfileManager.getInstance().getMyProfile().getIdentifier();
    	}
    	String country = MsaLib.getCountryCode();
    	
    	String request;
    	if (bUseDelayedServerCall)
    	{
    		// Locale.US keeps %d output as ASCII digits whatever the device locale is. Country and
    		// udid are inserted without URL encoding.
    		request = String.format(Locale.US, API_CALL_GET_ALL_DATA_SLEEP, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), pid, tournamentId, MsaProfileManager.getInstance().getMyProfile().getTimeStampAchievements(), tournamentTimestamp, country, MsaLib.getDeviceUdid());
    	}
    	else
    	{
    		request = String.format(Locale.US, API_CALL_GET_ALL_DATA, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), pid, tournamentId, MsaProfileManager.getInstance().getMyProfile().getTimeStampAchievements(), tournamentTimestamp, country, MsaLib.getDeviceUdid());
    	}
    	
    	return makeHttpRequest(request);
    }
	
    /**
     * Sends the pairs form-encoded in a new client on each call. The library-disabled flag is not
     * checked here. The return value is the HttpResponse object's toString(), not its entity body,
     * or null on a protocol or I/O error.
     */
    public String postTournamentsData(String request, List<NameValuePair> requestArray)
    {
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(request);
    	
    	try 
    	{
    		httppost.setEntity(new UrlEncodedFormEntity(requestArray));
    	    // Execute HTTP Post Request
    	    HttpResponse response = httpclient.execute(httppost);
    	    return response.toString();
    	} 
    	catch (ClientProtocolException e) 
    	{
    	} 
    	catch (IOException e) 
    	{
    	}	
		return null;
    }
}
