/*
 * Talks to the leaderboard web API for scores: it builds GET URLs from the templates set by
 * initApiCalls, parses JSON replies into MsaScore lists, and posts encrypted score submissions.
 * initApiCalls must run before any load or save, because the static URL templates stay null until
 * then. The read paths turn a reply's data array into scores, and the single-player paths (load
 * and loadFromAggregateResponse) do this through createMyScores. save posts at once and keeps the
 * decrypted server scores in updatedItems for getRecentlyUpdatedItems. addToSavingQueue only hands
 * an encrypted fragment to the HTTP client for a later post and clears updatedItems.
 */
package com.vellafen.msalib.leaderboards;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.vellafen.msalib.CrypterSession;
import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.language.MsaLanguageManager;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsaScoreHttpManager implements MsaDataManager<MsaScore>
{

	static String API_CALL_GET_SCORES;
	static String API_CALL_GET_MY_SCORES;
	static String API_CALL_SUBMIT_SCORE;
	/**
	 * Scores decoded from the last direct save reply; replaced by each save that gets as far as
	 * parsing the decrypted reply, and set to null by addToSavingQueue.
	 */
	List<MsaScore> updatedItems;
	
	MsaScoreHttpManager()
	{
		
	}
	
	@Override
	public void initApiCalls() 
	{
		// String.format fills the placeholders in order: offset, item count, leaderboard id, app
		// id, time-scope filter, language code and cts value; the protocol and type segments are
		// fixed.
		API_CALL_GET_SCORES 	= MsaLib.SERVER_API_ADDRESS+"GetLeaderboardData/offset/%d/items/%d/leaderboard/%s/appid/%s/filter/%d/lang/%s/protocol/1/type/1/cts/%d"; 
		API_CALL_GET_MY_SCORES 	= MsaLib.SERVER_API_ADDRESS+"GetScoreAndRank/leaderboard/%s/appid/%s/pid/%d/lang/%s/protocol/1/type/1/cts/%d"; 
		API_CALL_SUBMIT_SCORE = MsaLib.SERVER_API_ADDRESS+"SetLeaderboardData/appid/%s/lang/%s/protocol/1/type/1"; 
	}
	
	@Override
	public List<MsaScore> loadAll(Object obj) 
	{
		//Get scores from the server for a specific leaderboard
		MsaLeaderboard lb = (MsaLeaderboard)obj;
		// Sent as the cts segment; this call always sends 0.
		int upcontrol = 0;
		
		// Locale.US makes every %d render with ASCII digits whatever the device locale is.
		String apiCallStr = String.format(Locale.US, API_CALL_GET_SCORES, lb.getStartIndex(), lb.getCount(), lb.getIdentifier(), MsaLib.getAppId(), lb.getTimeScope(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), upcontrol);
		String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
		System.out.println("load Scores:" + response);
		List<MsaScore> scores = new ArrayList<MsaScore>();
		try 
		{
			JSONObject joResponse = new JSONObject(response);
			JSONArray ja = joResponse.getJSONArray("data");
			// An empty data array yields null rather than an empty list, the same result as a
			// missing or malformed reply.
			if(ja.length() == 0)
			{
				return null;
			}
			else
			{
				for(int i=0; i<ja.length(); i++)
				{
					JSONObject joScore = (JSONObject)ja.get(i);
					// Rank comes from position in the page: with start index 20, the fourth entry
					// (i = 3) gets rank 23. pid, usr and v give the player id, name and score.
					MsaScore score = new MsaScore(lb.getIdentifier(), joScore.getInt("pid"), joScore.getString("usr"), joScore.getInt("v"), lb.getStartIndex()+i, 0); 
					scores.add(score);
				}	
				return scores;
			} 
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
		// Reached when the reply is missing or is not JSON with a data array.
		return null;
	}

	@Override
	public List<MsaScore> load(Object obj, long id, boolean dirty) 
	{
		//Get one player's scores from the server for a specific leaderboard
		MsaLeaderboard lb = (MsaLeaderboard)obj;
		int upcontrol = 0;
		
		// The pid segment carries the requested player id.
		String apiCallStr = String.format(Locale.US, API_CALL_GET_MY_SCORES, lb.getIdentifier(), MsaLib.getAppId(), id, MsaLanguageManager.getInstance().getLanguage().getLanguage(), upcontrol);
		String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
		System.out.println("load Scores:" + response);
		List<MsaScore> scores = null;
		try 
		{
			JSONObject joResponse = new JSONObject(response);
			JSONArray ja = joResponse.getJSONArray("data");
			if(ja.length() == 0)
			{
				return null;
			}
			else
			{
				// createMyScores tags every entry with this id but with the local profile's
				// nickname.
				scores = createMyScores(ja, id, obj);
			} 
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
		// Stays null when parsing fails or no response came, so a JSON error and an empty result
		// look the same to the caller.
		return scores;
	}

	@Override
	public List<MsaScore> loadFromAggregateResponse(String response, Object obj)
	{
		//Get player scores for a specific leaderboard from an aggregate server response
		MsaLeaderboard lb = (MsaLeaderboard)obj;
		List<MsaScore> scores = null;
		JSONObject joData;
		
		try 
		{
			// In the aggregate reply, player scores sit under data.ldbPlayerScores and are keyed
			// by the short leaderboard id.
			joData = new JSONObject(response).getJSONObject("data");
			if(joData != null && joData.has("ldbPlayerScores"))
			{
				JSONObject jo = joData.getJSONObject("ldbPlayerScores");
				// Removes the prefix made of app id plus ".leaderboards.": with app id "abc" the
				// prefix is 17 characters, so "abc.leaderboards.high" becomes "high".
				String leaderboardId = lb.getIdentifier().substring(new StringBuilder().append(MsaLib.getAppId()).append(".leaderboards.").toString().length());
				if(jo.has(leaderboardId))
				{
					JSONArray ja = jo.getJSONArray(leaderboardId);
					if(ja.length() == 0)
					{
						return null;
					}
					else
					{
						// Scores here are attributed to the local profile's identifier.
						scores = createMyScores(ja, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), obj);
					}
				}
			}
					 
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// Still null when the key is absent or parsing throws; unlike the other loaders, this
		// method catches only JSONException.
		return scores;		
	}
	
	/**
	 * Builds one MsaScore per entry, with v as the score and rank as the rank, under the given id
	 * and the local profile's nickname. For a cumulative leaderboard, three copies built from the
	 * first entry come first, so two entries give five scores. A JSON or null-pointer failure
	 * returns null instead of a partial list.
	 */
	public List<MsaScore> createMyScores(JSONArray jaScores, long id, Object obj)
	{
		//Create the scores for one player, depending on whether the leaderboard is cumulative or not
		MsaLeaderboard lb = (MsaLeaderboard)obj;
		try 
		{
			List<MsaScore> scores = new ArrayList<MsaScore>();
			if(lb.isCumulative())
			{
				for(int i=0; i<3; i++)
				{
					JSONObject joScore = (JSONObject)jaScores.get(0);
					MsaScore score = new MsaScore(lb.getIdentifier(), id, MsaProfileManager.getInstance().getMyProfile().getNickname(), joScore.getInt("v"), joScore.getInt("rank"), 0); 
					scores.add(score);
				}
			}
		
			for(int i=0; i<jaScores.length(); i++)
			{
				JSONObject joScore = (JSONObject)jaScores.get(i);
				MsaScore score = new MsaScore(lb.getIdentifier(), id, MsaProfileManager.getInstance().getMyProfile().getNickname(), joScore.getInt("v"), joScore.getInt("rank"), 0); 
				scores.add(score);
			}
			return scores;
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * RESULT_ERROR also covers a missing reply, decrypted text containing "error", and a reply
	 * that fails to parse. RESULT_NEW means updatedItems now holds the scores the server sent
	 * back.
	 */
	@Override
	public int save(List<MsaScore> items) 
	{	
		//Save the list of scores to the server
		//Return 0 for error
		//Return 1 for success
		//Return 2 for success and returning new server scores
		
		if(MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0L)
		{
			return RESULT_ERROR;
		}
		if(items == null || items.size() == 0)
		{
			// updatedItems keeps whatever the previous save left in it.
			return RESULT_OK;
		}
		String response = null;
		String apiCallStr = String.format(API_CALL_SUBMIT_SCORE, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage());  
		StringBuffer sbContent = new StringBuffer();
		// A fresh session per call: its IV travels in clear hex as field i next to the encrypted
		// payload v, and the same session later decrypts the reply.
		CrypterSession crypter = new CrypterSession();  
		String iv = CrypterSession.byteToHex(crypter.getIV());
		try 
		{
			// The body takes the form json={"i":"<iv hex>","v":"<hex of encrypted
			// {"leaderboards":[...]}>"}.
			sbContent.append("json={\"i\":\"");
			sbContent.append(URLEncoder.encode(iv, "UTF-8"));
			sbContent.append("\",\"v\":\"");
			StringBuffer params = new StringBuffer("{\"leaderboards\":[");
			for(int k=0; k<items.size(); k++)
			{
				params.append("{\"value\":\"");
				params.append(URLEncoder.encode(String.valueOf(items.get(k).getScore()), "UTF-8"));
				params.append("\",\"player_id\":\"");
				params.append(URLEncoder.encode(String.valueOf(items.get(k).getPlayer().getIdentifier()), "UTF-8"));
				params.append("\",\"leaderboard\":\"");
				params.append(URLEncoder.encode(String.valueOf(items.get(k).getLeaderboardId()), "UTF-8"));
				params.append("\",\"region\":\"");
				String country = MsaLib.getCountryCode();
				// With no country code the region field is sent as an empty string.
				if(country != null)
				{
					params.append(URLEncoder.encode(country, "UTF-8"));
				}
				params.append("\"},");				
			}
			// Each item ends with a comma, and the last comma becomes the closing bracket:
			// "{a},{b}," turns into "{a},{b}]". This needs at least one item, which the empty
			// check guarantees.
			params.setCharAt(params.length()-1, ']');
			params.append("}");
			sbContent.append(URLEncoder.encode(CrypterSession.byteToHex(crypter.encrypt(MsaLib.getCrypterKey().getBytes(), params.toString().getBytes())),"UTF-8"));
			sbContent.append("\"}");
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}		
		try 
		{
			response = MsaHttpClient.getInstance().makeHttpPost(apiCallStr, sbContent.toString());
			
			if(response == null)
			{
				return RESULT_ERROR;
			}
			JSONObject joResponse = new JSONObject(response);
			String responseIv = joResponse.getString("iv");
			// Only the first 32 hex characters of the returned iv are used as the decryption IV.
			iv = responseIv.substring(0, 32);
			String encryptedResponse = joResponse.getString("request");
			byte[] msg = null;
			byte[] crypterKey = MsaLib.getCrypterKey().getBytes();
			msg = crypter.decrypt(crypterKey, CrypterSession.hexToByte(iv), CrypterSession.hexToByte(encryptedResponse));
			response = new String(msg);
			// Any occurrence of "error" in the decrypted text, even inside a value, fails the
			// save.
			if(response == null || response.contains("error"))
			{
				return RESULT_ERROR;
			}
			joResponse = new JSONObject(response);
			JSONObject jo = joResponse.getJSONObject("data");
			Iterator<?> keys = jo.keys();
			String leaderboardId;
			updatedItems = new ArrayList<MsaScore>();

			
			//Retrieve the updated scores from the server response and put them in the updatedItems list
			while( keys.hasNext() ) 
			{
				// Each key of data is a leaderboard id whose object holds a scores array of
				// {score, rank} entries.
				leaderboardId = (String)keys.next();
				JSONObject joLeaderboard = jo.getJSONObject(leaderboardId);
				JSONArray jaScores = joLeaderboard.getJSONArray("scores");
				for(int i=0; i<jaScores.length(); i++)
				{
					// The id is looked up in MsaLeaderboardsManager. For a cumulative leaderboard
					// each entry is added four times (j runs 0 to 3); otherwise it is added once.
					if(MsaLeaderboardsManager.getInstance().getLeaderboardById(leaderboardId).isCumulative())
					{
						for(int j=0; j<=3; j++)
						{
							JSONObject joScore = jaScores.getJSONObject(i);
							MsaScore score = new MsaScore(leaderboardId, joScore.getInt("score"), joScore.getInt("rank"));
							updatedItems.add(score);
						}
					}
					else
					{
						JSONObject joScore = jaScores.getJSONObject(i);
						MsaScore score = new MsaScore(leaderboardId, joScore.getInt("score"), joScore.getInt("rank"));
						updatedItems.add(score);
					}
				}				
			}
			if(MsaLib.getDebugMode())
			{
				Log.i("POST", response);
			}
		} 
		catch (JSONException e) 
		{
			// a reply that is not the expected one is a failed save
			e.printStackTrace();
			return RESULT_ERROR;
		}
		if(updatedItems != null && updatedItems.size() > 0)
		{
			return RESULT_NEW; //success and update new scores
		}
		else
		{
			return RESULT_OK; //success
		}
	}

	@Override
	public int save(Object obj, long value)	
	{
		// This data manager does not support direct single-value saves.
		throw new UnsupportedOperationException();
	}

	@Override
	public void addToSavingQueue(List<MsaScore> items) 
	{
		//Add the scores to the data buffer that is sent to the server with a later post
		
		// the queued post's reply holds no scores: the items of an earlier direct save are stale
		updatedItems = null;
		// No fragment is queued for an empty list.
		if(items == null || items.size() == 0)
		{
			return;
		}
		StringBuffer sbContent = new StringBuffer();
		CrypterSession crypter = new CrypterSession();  
		String iv = CrypterSession.byteToHex(crypter.getIV());
		try 
		{
			// The fragment has the form "leaderboards":{"i":...,"v":...}, and its encrypted
			// payload is a bare array with no wrapping object.
			sbContent.append("\"leaderboards\":{\"i\":\"");
			sbContent.append(URLEncoder.encode(iv, "UTF-8"));
			sbContent.append("\",\"v\":\"");
			StringBuffer params = new StringBuffer("[");
			for(int i=0; i<items.size(); i++)
			{
				params.append("{\"value\":\"");
				params.append(URLEncoder.encode(String.valueOf(items.get(i).getScore()), "UTF-8"));
				params.append("\",\"player_id\":\"");
				params.append(URLEncoder.encode(String.valueOf(items.get(i).getPlayer().getIdentifier()), "UTF-8"));
				params.append("\",\"leaderboard\":\"");
				params.append(URLEncoder.encode(String.valueOf(items.get(i).getLeaderboardId()), "UTF-8"));
				params.append("\",\"region\":\"");
				
				//GET COUNTRY AND CITY CODES			
				LocationManager locationManager = (LocationManager)MsaLib.getContext().getSystemService(Context.LOCATION_SERVICE);
				String locationProvider = LocationManager.NETWORK_PROVIDER;
				Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
				String country = null;
				String locality= null;
				// If a location is known and geocoding gives a country, the region is that code
				// and custom_info holds the locality (empty if unknown). If a location is known
				// but no country is found, the region is empty and no custom_info is added. With
				// no location, the device locale's three-letter country is used.
				if(lastKnownLocation != null)
				{
					double longitude = lastKnownLocation.getLongitude();
					double latitude = lastKnownLocation.getLatitude();
					
					Geocoder geocoder = new Geocoder(MsaLib.getContext(), Locale.getDefault());
					List<Address> addresses = null;
					try 
					{
						// An IOException leaves addresses null, which leads to the empty-region
						// case.
						addresses = geocoder.getFromLocation(latitude, longitude, 1);
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					if (addresses != null && addresses.size() > 0) 
					{
						Address address = addresses.get(0);
						country = address.getCountryCode();
						locality = address.getLocality();
					}
							
					if(country != null)
					{
						params.append(URLEncoder.encode(country, "UTF-8"));
						params.append("\",\"custom_info\":\"");
						if(locality != null)
						{
							params.append(URLEncoder.encode(locality, "UTF-8"));
						}
					}					
				}
				else
				{
					params.append(URLEncoder.encode(MsaLib.getContext().getResources().getConfiguration().locale.getISO3Country(), "UTF-8"));
				}
				
				//END GET COUNTRY AND CITY CODES
				
				params.append("\"},");				
			}
			// Closes the array by overwriting the final comma, as in save.
			params.setCharAt(params.length()-1, ']');		
			sbContent.append(URLEncoder.encode(CrypterSession.byteToHex(crypter.encrypt(MsaLib.getCrypterKey().getBytes(), params.toString().getBytes())),"UTF-8"));
			sbContent.append("\"}");
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}
		// The trailing comma lets the HTTP client join this fragment with others in one post body.
		sbContent.append(",");
		// Only buffers the fragment; nothing goes to the network here.
		MsaHttpClient.getInstance().addParamsToHttpPost(sbContent.toString());
	}

	@Override
	public void clearDirtyFlag(Object obj) 
	{
		throw new UnsupportedOperationException();		
	}
	
	@Override
	public List<MsaScore> getRecentlyUpdatedItems()
	{
		return updatedItems;
	}

	@Override
	public void deleteData() 
	{
		throw new UnsupportedOperationException();		
	}
}
