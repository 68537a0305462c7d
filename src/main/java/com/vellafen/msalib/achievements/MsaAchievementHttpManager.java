/*
 * Loads achievements from the server and posts the player's achievement changes back, translating
 * between JSON and MsaAchievement objects. initApiCalls fills the static URL templates that
 * loadAll and save format, so it must run first. loadAll and loadFromAggregateResponse both go
 * through createAchievements, which yields generic definitions followed, for a signed-in player,
 * by that player's records. save posts pending additions and completion flags directly and keeps
 * the parsed reply in updatedItems, while addToSavingQueue builds the same entries as a fragment
 * handed to the HTTP client.
 */
package com.vellafen.msalib.achievements;

import android.util.Log;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.language.MsaLanguageManager;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Implementation for the MSA Achievement Http Manager which manages loading and saving.
 * 
 */
public class MsaAchievementHttpManager implements MsaDataManager<MsaAchievement>{

	/**
	 * Format templates filled by initApiCalls; they stay null until that call.
	 */
	static String API_CALL_GET_ACHIEVEMENTS;
	static String API_CALL_GET_ACHIEVEMENTS_AND_PLAYER_ACHIEVEMENTS;
	static String API_CALL_SUBMIT_ACHIEVEMENT;
	
	/**
	 * Achievements parsed from the reply of the last direct save that got a non-error answer. It
	 * is null before any such save and after addToSavingQueue.
	 */
	List<MsaAchievement> updatedItems;

	MsaAchievementHttpManager(){		
	}
	
	@Override
	public void initApiCalls(){
		// Placeholders are filled by String.format in template order. The submit template takes
		// only the language, because the player id travels in the post body.
		API_CALL_GET_ACHIEVEMENTS = MsaLib.SERVER_API_ADDRESS + "GetAchievements/" + 
				"appid/%s" + 
				"/lang/%s"  +
				"/protocol1/1"+
				"/type/1"+
				"/cts/%s";		
		
		API_CALL_GET_ACHIEVEMENTS_AND_PLAYER_ACHIEVEMENTS = 
				MsaLib.SERVER_API_ADDRESS + "GetAchievementsAndPlayerAchievements/" + 
				"appid/%s" + 
				"/pid/%d" +
				"/lang/%s" +
				"/protocol/1"+
				"/type/1"+
				"/cts/%s";	
		
		API_CALL_SUBMIT_ACHIEVEMENT = MsaLib.SERVER_API_ADDRESS + "SetAchievementData/" +
				"lang/%s"+
				"/protocol/1" +
				"/type/1";		
	}

	@Override
	public List<MsaAchievement> loadAll(Object msaId) {
		// Locale.US keeps the %d player id formatted with plain ASCII digits whatever the device
		// locale.
		String apiCallStr = String.format(Locale.US, API_CALL_GET_ACHIEVEMENTS_AND_PLAYER_ACHIEVEMENTS, 				
				MsaLib.getAppId(),
				MsaProfileManager.getInstance().getMyProfile().getIdentifier(),
				MsaLanguageManager.getInstance().getLanguage().getLanguage(),
				MsaProfileManager.getInstance().getMyProfile().getTimeStampAchievements());

		String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
		System.out.println("load Achievements:"+response);
		// A null response is passed on as a null list, which is distinct from an empty list of
		// achievements.
		if (response==null){
			return null;	
		}else{		
			return	createAchievements(response);
		}
				
	}

	/**
	 * Loads achievements from a existing JSON response from an API aggregate call.
	 * @param response JSON response of an API aggregate call
	 * @param msaId Used for consistency across all load functions.
	 * @return List of achievements
	 */
	@Override
	public List<MsaAchievement> loadFromAggregateResponse(String response, Object msaId){
		// Parses the given response directly; msaId is not used.
		return	createAchievements(response);
	}

	@Override
	public List<MsaAchievement> load(Object msaId, long id, boolean forceLoad) {		
		// Not supported for achievements: always returns null.
		return null;
	}

	private List<MsaAchievement> createAchievements(String response){

    //Reads the generic achievements and, for a signed-in player, the player achievements
    //from the JSON response.
    
			List<MsaAchievement> achievements = new ArrayList<MsaAchievement>();
			
			// The outer handlers turn a JSON error in the player section, or any
			// NullPointerException, into a null result. This drops the generic achievements
			// already read.
			try{
			
				try{
		            JSONObject jo = new JSONObject(response);
		            // The server time stamp is stored before the achievement data is read, so it
		            // is kept even if that data turns out to be invalid.
		            MsaProfileManager.getInstance().setTimeStampAchievements(jo.getLong("cts"));
		            String achievementsPrefix = jo.getString("prfAch");
		            JSONObject data = jo.getJSONObject("data");
		            data = data.getJSONObject("achievements");
		            // Each key is a category name mapping to an array of definitions, and it
		            // becomes the category of every achievement in that array.
		            Iterator<?> i = data.keys();
		            	
		            while (i.hasNext()) {
		            	String achievementCategory = (String)i.next();
		            	JSONArray ja = data.getJSONArray(achievementCategory);            	
		            for (int x = 0; x < ja.length(); x++) {
		            JSONObject joAchievement = ja.getJSONObject(x);
		            boolean progressive;
		            if(joAchievement.getInt("hprg") != 0){
		            	progressive = true;
		            }else{
		            	progressive = false;
		            }
		            // Definitions are never marked completed here; completion comes only from the
		            // player records parsed below.
		            boolean completed = false;
		            boolean hidden;
		            if(joAchievement.getInt("h") != 0){
		            	hidden = true;
		            }else{
		            	hidden = false;
		            }
		            int[] targets = null;
		            if(progressive){
		            	JSONArray ja2 = joAchievement.getJSONArray("mtgt");
		            	// Server target ids are 1-based and may leave gaps, so the array is sized by
		            	// the highest id, as the player progress below; a gap keeps a target of 0.
		            	int maxTargetId = ja2.length();
		                for (int y = 0; y < ja2.length(); y++) {
		                	maxTargetId = Math.max(maxTargetId, ja2.getJSONObject(y).getInt("target_id"));
		                }
		            	// Example: two targets with ids 1 and 3 give maxTargetId 3 and targets
		            	// {v1, 0, v3}.
		            	targets = new int[maxTargetId];
		                for (int y = 0; y < ja2.length(); y++) {
		                	JSONObject achTarget = ja2.getJSONObject(y);
		                	int targetId = achTarget.getInt("target_id");
		                	int target = achTarget.getInt("value");
		                	targets[targetId-1]=target;
		                }
		            }
		            // The identifier gets the response's prfAch prefix, the same one put on player
		            // records, so a definition and its player record share an identifier. Progress
		            // and addition stay null here.
		            MsaAchievement ach = new MsaAchievement(achievementsPrefix + joAchievement.getString("idn"), 
		            		joAchievement.getString("ttl"), 
		            		joAchievement.getString("dscr"), 
		            		joAchievement.getString("img"),
		            		achievementCategory, 
		            		completed, 
		            		progressive,  
		            		null,
		            		null, 
		            		targets,""/*custom info*/, 
		            		hidden);
		            achievements.add(ach);
		        }        	
		            }
				}catch(JSONException ex){
					//The response has no valid set of generic achievements
					Log.i("Achievements","No generic achievements data modified");
				}
				
			    // Player records are read only when the profile id is non-zero. The response is
			    // parsed again because the first JSONObject is confined to the block above.
			    if(MsaProfileManager.getInstance().getMyProfile().getIdentifier() != 0){
					JSONObject jo = new JSONObject(response);
		            String achievementsPrefix = jo.getString("prfAch");
		            JSONObject data = jo.getJSONObject("data");
		            JSONArray ja = data.getJSONArray("playerAchievements");
		            for (int x = 0; x < ja.length(); x++) {
		            JSONObject joAchievement = ja.getJSONObject(x);
		            int[] playerProgression = null;
		            boolean completed = false;
		            String customInfo = "";
		            if(joAchievement.has("mprg")){
		            	JSONArray ja2 = joAchievement.getJSONArray("mprg");
		            	// Starting at 1 gives a one-entry array even for an empty mprg. Ids 2 and
		            	// 4 give an array of 4 with zeros at indices 0 and 2.
		            	int maxTgtId = 1;
		                for (int y = 0; y < ja2.length(); y++) {
		                	JSONObject achProgress = ja2.getJSONObject(y);
		                	int targetId = achProgress.getInt("tgtid");
		                	if(targetId > maxTgtId){
		                		maxTgtId = targetId;
		                	}
		                }
		                playerProgression = new int[maxTgtId];
		                for (int y = 0; y < ja2.length(); y++) {
		                	JSONObject achPlayerProgress = ja2.getJSONObject(y);
		                	int targetId = achPlayerProgress.getInt("tgtid");
		                	int progress = achPlayerProgress.getInt("prg");
		                	playerProgression[targetId-1]=progress;
		                }
		            }
		            // A missing cmpl or ci keeps the defaults: not completed and an empty custom
		            // info.
		            if(joAchievement.has("cmpl")){
			            if(joAchievement.getInt("cmpl") != 0){
			            	completed = true;
			            }else{
			            	completed = false;
			            }
		            }
		            if(joAchievement.has("ci")){
		            	customInfo = joAchievement.getString("ci");
		            }
		            MsaAchievement ach = new MsaAchievement(achievementsPrefix + joAchievement.getString("idn"), 		            		
		            					completed,            		
		            					playerProgression,
		            					customInfo/*custom info*/);
		            
		            // Player records are appended after all definitions, so one identifier can
		            // appear twice in the list, once per kind.
		            achievements.add(ach);
		        }   
			    }
			}catch(JSONException ex){
				ex.printStackTrace();
				return null;
			}catch(NullPointerException ex){
				ex.printStackTrace();
				return null;
			}

		return achievements;
		
	}

	@Override
	public int save(List<MsaAchievement> achievements) {
		// Nothing is posted without a signed-in player or without achievements, and that case
		// still reports RESULT_OK.
		if( MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0 ||
			achievements == null || achievements.size() == 0 ){
			return RESULT_OK;
		}
		String apiCallStr = String.format(API_CALL_SUBMIT_ACHIEVEMENT, 				
				MsaLanguageManager.getInstance().getLanguage().getLanguage());
		
		StringBuffer sbContent = new StringBuffer();
		// The body is a json= prefix followed by an object holding the achievements array.
		sbContent.append("json={"+ "\"achievements\":[");

		try{

		for(int i = 0; i < achievements.size(); i++) {
				MsaAchievement currAchievement = achievements.get(i);
				// Progressive achievements send one entry per target with a positive client-side
				// addition, carrying the addition rather than the total. Non-progressive ones send
				// one entry with progression 0. Example: additions {0,4} produce one entry with
				// progression 4 and target_id 2.
				if (currAchievement.getProgressive()){
					int[] additions = currAchievement.getAddition();
					for (int j=0; j<additions.length;j++){//addition will be 0 for targets not updated	
						if (additions[j]>0){
								  sbContent.append("{\"p_id\":\"");
				                  sbContent.append(URLEncoder.encode(String.valueOf(MsaProfileManager.getInstance().getMyProfile().getIdentifier()), "UTF-8"));
				                  sbContent.append("\",\"ach_id\":\"");
				                  sbContent.append(URLEncoder.encode(String.valueOf(currAchievement.getIdentifier()), "UTF-8"));
				                  sbContent.append("\",\"progression\":\"");
				                  sbContent.append(URLEncoder.encode(String.valueOf(additions[j]), "UTF-8"));
				                  sbContent.append("\",\"target_id\":\"");
				                  //j+1 because the Target Ids start with 1 and not 0
				                  sbContent.append(URLEncoder.encode(String.valueOf(j + 1), "UTF-8"));
				                  sbContent.append("\",\"completed\":\"");
				                  // The completed flag is sent as 1 or 0.
				                  sbContent.append(URLEncoder.encode(String.valueOf((currAchievement.getCompleted())?1:0), "UTF-8"));
				                  sbContent.append("\",\"custom_info\":\"");
				                  sbContent.append(URLEncoder.encode(currAchievement.getCustomInfo(), "UTF-8"));
				                  sbContent.append("\"},");

						}
					}	
				}else{
	                sbContent.append("{\"p_id\":\"");
	                sbContent.append(URLEncoder.encode(String.valueOf(MsaProfileManager.getInstance().getMyProfile().getIdentifier()), "UTF-8"));
	                sbContent.append("\",\"ach_id\":\"");
	                sbContent.append(URLEncoder.encode(String.valueOf(currAchievement.getIdentifier()), "UTF-8"));
	                sbContent.append("\",\"progression\":\"");
	                sbContent.append("0");
	                sbContent.append("\",\"completed\":\"");
	                sbContent.append(URLEncoder.encode(String.valueOf((currAchievement.getCompleted())?1:0), "UTF-8"));
	                sbContent.append("\",\"custom_info\":\"");
	                sbContent.append(URLEncoder.encode(currAchievement.getCustomInfo(), "UTF-8"));
	                sbContent.append("\"},");
				}		
		}
		}catch (UnsupportedEncodingException e) {
			// An encoding failure is only printed, and the body built so far is still sent.
			e.printStackTrace();
		}

		// Replaces the trailing comma with the closing bracket. If no entry was appended, because
		// all additions were zero, the bracket goes after the "[" instead.
		if (sbContent.charAt(sbContent.length()-1) == ',')
			sbContent.setCharAt(sbContent.length()-1, ']');
		else
			sbContent.append(']');
		sbContent.append("}");
		Log.i("POST ACHIEVEMENTS BODY",sbContent.toString());
		String response;
		int result =RESULT_OK;
		response = MsaHttpClient.getInstance().makeHttpPost(apiCallStr, sbContent.toString());
		// A reply containing the text error anywhere counts as failure, and updatedItems keeps its
		// earlier value.
		if(response == null || response.contains("error")) {
			result =RESULT_ERROR;
		}else{
			Log.i("POST",response);
			try {
	            // The list is replaced before parsing, so a JSON error partway through keeps the
	            // entries parsed so far and the error itself is ignored.
	            updatedItems = new ArrayList<MsaAchievement>();
				final JSONObject jo = new JSONObject(response);
				JSONArray ja = jo.getJSONArray("data");
				for(int x = 0; x < ja.length(); x++) {
		            JSONObject joAchievement = ja.getJSONObject(x);
		            int[] progress = null;
		            if(joAchievement.has("mprg")){
		            	JSONArray ja2 = joAchievement.getJSONArray("mprg");
		            	int maxTgtId = 1;
		                for (int y = 0; y < ja2.length(); y++) {
		                	JSONObject achProgress = ja2.getJSONObject(y);
		                	int targetId = achProgress.getInt("tgtid");
		                	if(targetId > maxTgtId){
		                		maxTgtId = targetId;
		                	}
		                }
		                progress = new int[maxTgtId];
		                for (int y = 0; y < ja2.length(); y++) {
		                	JSONObject achProgress = ja2.getJSONObject(y);
		                	int targetId = achProgress.getInt("tgtid");
		                	int prg = achProgress.getInt("prg");
		                	progress[targetId-1]=prg;
		                }
		            }

		            // The reply's ach_id is used as given, without adding the prfAch prefix used
		            // when loading.
		            MsaAchievement ach = new MsaAchievement(  		
		            		joAchievement.getString("ach_id"), 
		            		joAchievement.getInt("completed") == 1,
		            		progress,
		            		joAchievement.getString("custom_info")/*custom info*/);		            
		             	updatedItems.add(ach);
	        }
			}catch (JSONException e){}  	       
            // RESULT_NEW is returned when at least one entry was parsed, otherwise RESULT_OK.
            result = (updatedItems.size()>0)?RESULT_NEW:RESULT_OK;	                   
		}
		return result;
	}
	
	@Override
	public int save(Object msaId, long filterUserId) {
		// Not supported: always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void addToSavingQueue(List<MsaAchievement> achievements) {
		//achievement are "addition + myId + ach_id + custom_info" or "completed + myId + ach_id + custom_info"
		// the queued post's reply holds no achievements: the items of an earlier direct save are stale
		updatedItems = null;
		// A null or empty list queues nothing, but updatedItems is still cleared.
		if( achievements != null && achievements.size() != 0 ){
		    StringBuffer sbContent = new StringBuffer();
		    sbContent.append("\"achievements\":[");
			try{
			for(int i = 0; i < achievements.size(); i++) {
					MsaAchievement currAchievement = achievements.get(i);
					// Unlike save, null achievements and progressive ones without an addition
					// array are skipped.
					if (currAchievement != null){
						if (currAchievement.getProgressive()){
							int[] additions = currAchievement.getAddition();
							if( additions != null){
								for (int j=0; j<additions.length;j++){//addition will be 0 for targets not updated
									if (additions[j]>0){
										  sbContent.append("{\"p_id\":\"");
						                  sbContent.append(URLEncoder.encode(String.valueOf(MsaProfileManager.getInstance().getMyProfile().getIdentifier()), "UTF-8"));
						                  sbContent.append("\",\"ach_id\":\"");
						                  sbContent.append(URLEncoder.encode(String.valueOf(currAchievement.getIdentifier()), "UTF-8"));
						                  sbContent.append("\",\"progression\":\"");
						                  sbContent.append(URLEncoder.encode(String.valueOf(currAchievement.getAddition()[j]), "UTF-8"));
						                  sbContent.append("\",\"target_id\":\"");
						                  //j+1 because the Target Ids start with 1 and not 0
						                  sbContent.append(URLEncoder.encode(String.valueOf(j + 1), "UTF-8"));
						                  sbContent.append("\",\"completed\":\"");
						                  sbContent.append(URLEncoder.encode(String.valueOf((currAchievement.getCompleted())?1:0), "UTF-8"));
						                  sbContent.append("\",\"custom_info\":\"");
						                  sbContent.append(URLEncoder.encode(currAchievement.getCustomInfo(), "UTF-8"));
						                  sbContent.append("\"},");

									}
								}
							}	
						}else{
			                  sbContent.append("{\"p_id\":\"");
			                  sbContent.append(URLEncoder.encode(String.valueOf(MsaProfileManager.getInstance().getMyProfile().getIdentifier()), "UTF-8"));
			                  sbContent.append("\",\"ach_id\":\"");
			                  sbContent.append(URLEncoder.encode(String.valueOf(currAchievement.getIdentifier()), "UTF-8"));
			                  sbContent.append("\",\"progression\":\"");
			                  sbContent.append("0");
			                  sbContent.append("\",\"completed\":\"");
			                  sbContent.append(URLEncoder.encode(String.valueOf((currAchievement.getCompleted())?1:0), "UTF-8"));
			                  sbContent.append("\",\"custom_info\":\"");
			                  sbContent.append(URLEncoder.encode(currAchievement.getCustomInfo(), "UTF-8"));
			                  sbContent.append("\"},");
						}		
				}
			}
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// no entry appended (all additions zero): the bracket goes after the "["
			if (sbContent.charAt(sbContent.length()-1) == ',')
				sbContent.setCharAt(sbContent.length()-1, ']');
			else
				sbContent.append(']');
			// Unlike the body of save, the fragment has no json= prefix or enclosing braces and
			// ends with a comma.
			sbContent.append(",");
			
			// The fragment goes to the HTTP client rather than being posted here, so no reply is
			// parsed and no result is returned.
			MsaHttpClient.getInstance().addParamsToHttpPost(sbContent.toString());
		}		
	}
	
	@Override
	public void clearDirtyFlag(Object msaId) {
		throw new UnsupportedOperationException();
	}
	
	@Override
    public List<MsaAchievement> getRecentlyUpdatedItems() {
    	// Returns the internal list itself, which may be null, as described at the field.
    	return updatedItems;
	}

	@Override
	public void deleteData() {
		throw new UnsupportedOperationException();		
	}	
}
