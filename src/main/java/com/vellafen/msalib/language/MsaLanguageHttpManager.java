/*
 * Fetches the app's language details from the server, wraps them as an MsaLanguage and sets the
 * library's tournament flag from the same response. initApiCalls must run first to build the URL
 * template that loadAll formats. loadAll then makes one blocking HTTP request and parses the JSON.
 * The other data-manager operations are not supported: they return null or RESULT_ERROR, do
 * nothing, or throw.
 */
package com.vellafen.msalib.language;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.http.MsaHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Language specific HTTP manager.
 * Loads language details for the app.
 */
public class MsaLanguageHttpManager implements MsaDataManager<MsaLanguage>
{

	public static String API_CALL_GET_LANGUAGE;
	
	MsaLanguageHttpManager()
	{
	}
	
	
	@Override
	public void initApiCalls()
	{
		// The two %s slots take the app id and then the language acronym; until this runs the
		// template is null and loadAll's String.format call fails.
		API_CALL_GET_LANGUAGE = MsaLib.SERVER_API_ADDRESS + "GetAppDetails/appid/%s/lang/%s/protocol/1/type/1/cts/0";
	}
	
	@Override
	public List<MsaLanguage> loadAll(Object o)
	{
		List<MsaLanguage> languages = null;
		// The parameter must be a String language acronym; any other type throws
		// ClassCastException.
		String clientAppLanguage = (String)o;
		
		String apiCallStr = String.format(API_CALL_GET_LANGUAGE, MsaLib.getAppId(), clientAppLanguage, 0);
		String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
		
		// No response yields null rather than an empty list, which MsaLanguageManager reports to
		// its callback as false.
		if (response == null)
		{
			return null;
		}
		else
		{
			try
			{
				JSONObject jo = new JSONObject(response);
				// Expects data.lang with an int lang_id and a string acronym; a missing key throws
				// JSONException and the method returns null.
				JSONObject langJo = jo.getJSONObject("data").getJSONObject("lang");
				int languageId = langJo.getInt("lang_id");
				String languageAcronym = langJo.getString("acronym");
				
				//A missing "wt" value means the app has tournaments
				if (!jo.getJSONObject("data").getJSONArray("apps").getJSONObject(0).isNull("wt"))
				{
					// A wt of 1 turns tournaments on and any other number turns them off; isNull
					// is true both for an absent key and for a JSON null.
					MsaLib.setHasTournaments(jo.getJSONObject("data").getJSONArray("apps").getJSONObject(0).getInt("wt") == 1);
				}
				else
				{
					MsaLib.setHasTournaments(true);
				}
				

				MsaLanguage language = new MsaLanguage(languageAcronym, languageId);
				languages = new ArrayList<MsaLanguage>();
				languages.add(language);
			}
			catch (JSONException e)
			{
				//if there is an error like wrong format of response from server, then language list returned will be null
				e.printStackTrace();
			}
		}
		// Stays null on any JSONException. The tournament flag is set only after every field has
		// been read, so a failed parse leaves the flag unchanged.
		return languages;
	}
	
	
	@Override
	public List<MsaLanguage> load(Object param, long timeStamp, boolean loadChildren)
	{
		return null;
	}

	@Override
	public int save(List<MsaLanguage> languages)
	{
		return RESULT_ERROR;
	}

	@Override
	public int save(Object data, long oidClient)
	{
		return RESULT_ERROR;
	}

	@Override
	public void addToSavingQueue(List<MsaLanguage> items)	{}
	
	@Override
	public void clearDirtyFlag(Object o)	{}
	
	@Override
	public List<MsaLanguage> getRecentlyUpdatedItems()
	{
		return null;
	}
	
	@Override
	public List<MsaLanguage> loadFromAggregateResponse(String response, Object keys) {
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteData() {
		throw new UnsupportedOperationException();
	}

}
