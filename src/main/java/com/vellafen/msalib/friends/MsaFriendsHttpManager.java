/*
 * Talks to the friends endpoints of the server: it builds request URLs from
 * MsaLib.SERVER_API_ADDRESS, sends GET or POST requests through MsaHttpClient and turns the JSON
 * answers into MsaFriendProfile lists. initApiCalls() must run first, since the four URL format
 * strings stay null until then. loadAll fetches the whole list, while load picks add, remove or
 * import by its type argument and reports failure as null. Every save and queue member either does
 * nothing, returns RESULT_ERROR or null, or throws UnsupportedOperationException.
 */
package com.vellafen.msalib.friends;

import android.net.Uri;
import android.util.Log;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.language.MsaLanguageManager;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsaFriendsHttpManager implements MsaDataManager<MsaFriendProfile> {
    
    public static String API_CALL_GET_FRIENDS;
    public static String API_CALL_ADD_FRIEND;
    public static String API_CALL_REMOVE_FRIENDS;
    public static String API_CALL_IMPORT_FRIENDS;
    
    MsaFriendsHttpManager(){
        
    }

    @Override
    public void initApiCalls() {
        // Each template takes the player id for %d and a language code for %s; the add template
        // also takes the encoded nickname before the language.
        API_CALL_GET_FRIENDS = MsaLib.SERVER_API_ADDRESS + "GetAllFriends/pid/%d/lang/%s/protocol/1/type/1"; // pid, lang
        API_CALL_ADD_FRIEND = MsaLib.SERVER_API_ADDRESS + "AddFriend/pid/%d/fname/%s/lang/%s/protocol/1/type/1"; // pid, freindname, lang
        API_CALL_REMOVE_FRIENDS = MsaLib.SERVER_API_ADDRESS + "MassDeleteFriends/pid/%d/lang/%s/protocol/1/type/1"; // pid, lang
        API_CALL_IMPORT_FRIENDS = MsaLib.SERVER_API_ADDRESS + "AddFaceBookFriends/pid/%d/lang/%s/protocol/1/type/1"; // pid, lang
    }

    @Override
    public List<MsaFriendProfile> loadAll(Object extra) {
        List<MsaFriendProfile> friends = new ArrayList<MsaFriendProfile>();
        // Locale.US keeps the %d id in ASCII digits whatever the device locale is.
        String apiCallStr = String.format(Locale.US, API_CALL_GET_FRIENDS, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), MsaLanguageManager.getInstance().getLanguage().getLanguage());
        String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
        System.out.println("load Friends:"+response);

        try {
            // A JSON error or a NullPointerException stops parsing, and the friends read so far
            // are still returned, so a failed request gives an empty list rather than null.
            JSONObject jo = new JSONObject(response);
            
            JSONArray ja = jo.getJSONArray("data");

            for(int j = 0; j < ja.length(); j++){
                    JSONObject joFriend = (JSONObject)ja.get(j);
                    
                    // Each entry of the data array must carry an int fid and a string usr.
                    MsaFriendProfile friend = new MsaFriendProfile(joFriend.getInt("fid"), joFriend.getString("usr"));
                    friends.add(friend);
            }            
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
        return friends;
    }

    @Override
    public List<MsaFriendProfile> load(Object data, long type, boolean local) {
        // ADD_FRIEND adds by nickname, REMOVE_FRIENDS deletes by fid and IMPORT_FRIENDS imports by
        // social network id; any other type returns null.
        if(type==ADD_FRIEND){//add friend
            String friendname = (String)data;
            // The nickname is encoded as one segment of the URL path.
            String apiCallStr = String.format(Locale.US, API_CALL_ADD_FRIEND, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), Uri.encode(friendname), MsaLanguageManager.getInstance().getLanguage().getLanguage());
            String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
           
            // A null response, or any response containing "error", even within a name, is treated
            // as a failure.
            if(response == null || response.contains("error")){
                if(MsaLib.getDebugMode())
                    Log.i("MSA", "Facebook friend add failed");
                return null;
            }
            
            try {
                JSONObject jo = new JSONObject(response);
                // If no row was affected, control falls through to the final return null, which
                // the caller reads as a failed add.
                if(jo.getJSONObject("data").getInt("affected_rows")>0){//check if the one row was affected
                    List<MsaFriendProfile> list = new ArrayList<MsaFriendProfile>();
                    // The new friend's id is the insert_id from the server, paired with the
                    // nickname that was sent.
                    MsaFriendProfile friend = new MsaFriendProfile(jo.getJSONObject("data").getInt("insert_id"), friendname);
                    list.add(friend);
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(type==REMOVE_FRIENDS){//delete friends
            MsaFriendsList friendsList = (MsaFriendsList)data;
            String apiCallStr = String.format(Locale.US, API_CALL_REMOVE_FRIENDS, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), MsaLanguageManager.getInstance().getLanguage().getLanguage());
            // The body is a form field holding JSON, e.g. fids 4 and 9 give
            // json={"delFriends":["4","9",] and setCharAt then swaps the trailing comma for ],
            // giving json={"delFriends":["4","9"]}.
            StringBuffer sbContent = new StringBuffer();
            sbContent.append("json={\"delFriends\":[");
            try{
                for(int i = 0; i < friendsList.getFriendIds().size(); i++){
                    sbContent.append("\"");
                    sbContent.append(URLEncoder.encode(String.valueOf(friendsList.getFriendIds().get(i)), "UTF-8"));
                    sbContent.append("\",");
                }
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
            sbContent.setCharAt(sbContent.length()-1, ']');
            sbContent.append("}");
         
            String response = MsaHttpClient.getInstance().makeHttpPost(apiCallStr, sbContent.toString());
            
            if(response == null || response.contains("error")){
                if(MsaLib.getDebugMode())
                    Log.i("MSA", "Facebook friends remove failed");
                return null;
            }
            
            try {
                List<MsaFriendProfile> list = new ArrayList<MsaFriendProfile>();
                JSONObject jo = new JSONObject(response);
                // Only a count comes back, so the list holds that many null entries and callers
                // read only its size.
                int friendsDeleted = jo.getJSONObject("data").getInt("deleted");
                for(int i = 0; i < friendsDeleted; i++){                    
                    list.add(null);
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }else if(type==IMPORT_FRIENDS){
            MsaFriendsList friendsList = (MsaFriendsList)data;
            String apiCallStr = String.format(Locale.US, API_CALL_IMPORT_FRIENDS, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), MsaLanguageManager.getInstance().getLanguage().getLanguage());
            StringBuffer sbContent = new StringBuffer();
            // For ids a and b the body becomes json={"facebook":[{"userid":"a"},{"userid":"b"}]}
            // once the last comma is overwritten.
            sbContent.append("json={\"facebook\":[");
            boolean failed = false;
            //try to create json to post
            try {
                for(int i = 0; i < friendsList.getSnsIds().size(); i++){
                    sbContent.append("{\"userid\":\"");
                    sbContent.append(URLEncoder.encode(friendsList.getSnsIds().get(i), "UTF-8"));
                    sbContent.append("\"},");                    
                }
            } catch (UnsupportedEncodingException e1) {
                failed = true;
                e1.printStackTrace();
            }
            
            // With no ids, nothing follows the [, so ] is appended instead of overwriting a
            // character, giving json={"facebook":[]}.
            if(failed || friendsList.getSnsIds().size() == 0)
                sbContent.append("]");
            else
                sbContent.setCharAt(sbContent.length()-1, ']');//overwrite the last ","
            sbContent.append("}");
            
            //post data
            String response = MsaHttpClient.getInstance().makeHttpPost(apiCallStr, sbContent.toString());

            // the server answered with an error
            if(response!=null && response.contains("error")){
            	if(MsaLib.getDebugMode())
                    Log.i("MSA", "Facebook friends import failed");
                return null;
            }
            
            // parse json object
            try {
            	 List<MsaFriendProfile> list = new ArrayList<MsaFriendProfile>();            
            
	            JSONObject jo = new JSONObject(response);
	            JSONArray ja = jo.getJSONArray("data");
	
	            for(int j = 0; j < ja.length(); j++){
	                    JSONObject joFriend = (JSONObject)ja.get(j);
	                    // Imported entries carry the friend's id in pid rather than fid.
	                    MsaFriendProfile friend = new MsaFriendProfile(joFriend.getInt("pid"), joFriend.getString("usr"));
	                    list.add(friend);
	            }
	                        
	            // A parse failure skips this return, so the partial list is dropped and null is
	            // returned.
	            return list;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Reached for any unknown type and for add, remove or import answers that could not be
        // parsed or did not report a change.
        return null;
    }

    @Override
    public int save(List<MsaFriendProfile> data) {
        // Friends cannot be saved through this manager; every save call reports RESULT_ERROR.
        return RESULT_ERROR;
    }

    @Override
    public int save(Object data, long type) {
        return RESULT_ERROR;
    }

    @Override
    public void addToSavingQueue(List<MsaFriendProfile> list) {
        
    }

    @Override
    public void clearDirtyFlag(Object identifier) {
        
    }

    @Override
    public List<MsaFriendProfile> getRecentlyUpdatedItems() {
        return null;
    }

    @Override
    public List<MsaFriendProfile> loadFromAggregateResponse(String data, Object extra) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteData() {
        throw new UnsupportedOperationException();
    }

}
