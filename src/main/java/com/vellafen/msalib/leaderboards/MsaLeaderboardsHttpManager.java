/*
 * Loads the app's leaderboard definitions, either from the server or from an aggregate response,
 * and turns each JSON entry into an MsaLeaderboard whose identifier carries the server's prefix.
 * initApiCalls must run before loadAll. loadAll fills the URL template with the app id, a zero cts
 * value and the current language acronym from MsaLanguageManager, then makes one blocking request.
 * Both loaders hand the parsed array and the prefix to createLeaderboards. Saving, per-owner
 * loading and deletion throw UnsupportedOperationException, and the dirty-flag and queue methods
 * do nothing.
 */
package com.vellafen.msalib.leaderboards;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.language.MsaLanguageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboards specific http manager.
 * Loads leaderboards for the app.
 */
public class MsaLeaderboardsHttpManager implements MsaDataManager<MsaLeaderboard>
{

	static String API_CALL_GET_LEADERBOARDS;
	
	MsaLeaderboardsHttpManager()
	{
	}
	
	
	@Override
	public void initApiCalls()
	{
		// The placeholders in order are the app id (%s), cts (%d) and the language acronym (%s).
		API_CALL_GET_LEADERBOARDS = MsaLib.SERVER_API_ADDRESS + "GetLeaderboards/appid/%s/protocol/1/type/1/cts/%d/lang/%s";
	}
	
	@Override
	public List<MsaLeaderboard> loadAll(Object deviceIds)
	{
		List<MsaLeaderboard> leaderboards = null;
		// Locale.US keeps the formatted %d digits ASCII whatever the device locale.
		String apiCallStr = String.format(Locale.US, API_CALL_GET_LEADERBOARDS, MsaLib.getAppId(), 0, MsaLanguageManager.getInstance().getLanguage().getLanguage());
		String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
		
		System.out.println("load Leaderboards:" + response);
		
		if (response != null)
		{
			try
			{
				JSONObject jo = new JSONObject(response);
				
				// The direct call returns the leaderboards as a top-level data array, next to a
				// top-level prfLdb prefix string.
				JSONArray ja = jo.getJSONArray("data");
				String preff = jo.getString("prfLdb");
				
				// createLeaderboards catches its own JSON errors, so a bad entry gives a shorter
				// or empty list rather than null.
				leaderboards = createLeaderboards(ja, preff);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		// Null means no response, unparsable JSON, or a missing data or prfLdb key.
		return leaderboards;
	}
	
	
	@Override
	public List<MsaLeaderboard> loadFromAggregateResponse(String response, Object keys) {
		
		List<MsaLeaderboard> leaderboards = null;
		if (response != null)
		{
			try
			{
				JSONObject jo = new JSONObject(response);
				// Here the array sits at data.leaderboards, but prfLdb is still read from the top
				// level of the response.
				JSONArray ja = jo.getJSONObject("data").getJSONArray("leaderboards");
				String preff = jo.getString("prfLdb");
				
				leaderboards = createLeaderboards(ja, preff);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		return leaderboards;
	}
	
	
	/**
	 * Each object must carry the strings lid, n, desc, suf and img and the ints tp, ord,
	 * cumulative and countPlayers.
	 */
	public List<MsaLeaderboard> createLeaderboards(JSONArray jaLeaderboards, String preff) {
		List<MsaLeaderboard> leaderboards = new ArrayList<MsaLeaderboard>();
		
		try
		{
			for (int i = 0; i < jaLeaderboards.length(); i++)
			{
				// The identifier is the prefix followed by lid, so prefix "p" and lid "12" give
				// "p12". Time and player scope start at 0 (daily, friends), and any nonzero
				// cumulative value counts as true.
				JSONObject joLeaderboard = (JSONObject) jaLeaderboards.get(i);
				
				//Creating leaderboard with constructor that takes values from parameters
				MsaLeaderboard lb = new MsaLeaderboard(preff + joLeaderboard.getString("lid"),
													   joLeaderboard.getString("n"),
													   joLeaderboard.getString("desc"),
													   joLeaderboard.getInt("tp"),
													   joLeaderboard.getString("suf"),
													   joLeaderboard.getInt("ord"),
													   0,0,
													   joLeaderboard.getString("img"),
													   (joLeaderboard.getInt("cumulative") == 0) ? false : true,
													   joLeaderboard.getInt("countPlayers"));
				
				leaderboards.add(lb);
			}
		}
		catch (JSONException e)
		{
			// The catch sits outside the loop, so the first bad entry ends parsing and the entries
			// read before it are still returned.
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			// A null array fails at length() and lands here, giving an empty list.
			e.printStackTrace();
		}
		return leaderboards;
	}

	@Override
	public int save(List<MsaLeaderboard> leaderboards)
	{
		throw new UnsupportedOperationException("Post server method not supported for leaderboards");
	}


	@Override
	public List<MsaLeaderboard> load(Object ownerIdentifier, long startTime, boolean isNotInitialized)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public int save(Object leaderboardId, long score)
	{
		throw new UnsupportedOperationException("Post server method not supported for leaderboards");
	}


	@Override
	public void clearDirtyFlag(Object objectIdentifier) {}


	@Override
	public void addToSavingQueue(List<MsaLeaderboard> items) {}


	@Override
	public List<MsaLeaderboard> getRecentlyUpdatedItems()
	{
		return null;
	}
	
	@Override
	public void deleteData() {
		throw new UnsupportedOperationException();
	}


}
