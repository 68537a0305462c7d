/*
 * Loads the current tournament from the server and reports local free-play and game counts back,
 * acting as the MsaDataManager for MsaTournament. initApiCalls must run before load or save
 * because it fills the URL templates. The reply's "data" object, or the "tournament" object of an
 * aggregated reply, goes through createTournaments, which builds one of three shapes of
 * MsaTournament. save posts the first tournament's counters, encrypted with a fresh IV and the
 * library key, then decrypts the reply; addToSavingQueue builds the same payload as a fragment for
 * a combined post. The player id sent is the profile identifier, or the not-registered player id
 * when that identifier is 0.
 */
package com.vellafen.msalib.tournaments;

import com.vellafen.msalib.CrypterSession;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MsaTournamentsHttpManager implements MsaDataManager<MsaTournament> {
	/**
	 * Format templates that stay null until initApiCalls runs, and String.format then throws on
	 * them.
	 */
	public static String API_CALL_GET_CURRENT_TOURNAMENT;
	public static String API_CALL_SYNCHRONIZE_FREE_PLAYS;
	
	MsaTournamentsHttpManager() {
	}
	
	/**
	 * Initialize the MSA HTTP URLs.
	 */
	@Override
	public void initApiCalls() {
		// Placeholders in order are app id, language, tournament id, player id, language again,
		// and the timestamp of the earlier tournament data; load fills both language slots with
		// the same code.
		API_CALL_GET_CURRENT_TOURNAMENT = MsaLib.SERVER_API_ADDRESS + "GetTournament/appid/%s/lang/%s/tid/%d/pid/%d/lang/%s/protocol/2/type/1/cts/%d";
		API_CALL_SYNCHRONIZE_FREE_PLAYS = MsaLib.SERVER_API_ADDRESS + "GetTournamentFreeGames/lang/%s/appid/%s/protocol/2/type/1";
	}

	@Override
	public List<MsaTournament> loadAll(Object dummy) {
		// Not supported by this manager: it returns null instead of a list.
		return null;
	}

	@Override
	public List<MsaTournament> load(Object item, long id, boolean dummy)  {
		/*
		 * Call requires application id, language, tournament id, and player id.
		 * Refreshes the tournament items information, returning the current relevant slice of the information server side. 
		 */
		long cts = 0;
		// cts stays 0 when no earlier tournament is given; otherwise that tournament's server
		// timestamp, set from cts_tour, is sent back.
		if (item != null) {
			cts = ((MsaTournament) item).getTimestamp();
		}
		
		long pid;
		// The same fallback that save and addToSavingQueue use: identifier 0 selects the
		// not-registered player id.
		if(MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0)
		{
			pid = MsaProfileManager.getInstance().getMyProfile().getNotRegisteredPlayerId();
		}
		else
		{
			pid = MsaProfileManager.getInstance().getMyProfile().getIdentifier();
		}
		// Locale.US keeps the %d digits ASCII whatever the device locale is.
		String apiCallStr = String.format(Locale.US, API_CALL_GET_CURRENT_TOURNAMENT, MsaLib.getAppId(), MsaLanguageManager.getInstance().getLanguage().getLanguage(), id, pid, MsaLanguageManager.getInstance().getLanguage().getLanguage(), cts);

		String response = MsaHttpClient.getInstance().makeHttpRequest(apiCallStr);
		System.out.println("load Tournaments:" + response);
		List<MsaTournament> tournaments;
		// A null reply or an unparsable "data" object becomes a one-item list holding a
		// TOURNAMENT_SYNC_FAILED_ID tournament, but createTournaments can still return null when
		// "data" parses and its content does not.
		if (response != null) {
			try {
				JSONObject jo = new JSONObject(response).getJSONObject("data");
				tournaments = createTournaments(jo, id);  
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				tournaments = new ArrayList<MsaTournament>();
				tournaments.add(new MsaTournament(MsaTournament.TOURNAMENT_SYNC_FAILED_ID));
			}
		} else {
			tournaments = new ArrayList<MsaTournament>();
			tournaments.add(new MsaTournament(MsaTournament.TOURNAMENT_SYNC_FAILED_ID));
		}
		
		return tournaments;
	}
	
	/**
	 * Process an aggregated request containing tournament data.
	 * @param containerJson - Container for JSON data relating to operation.
	 * @param item - Item being operated on.
	 */
	@Override
	public List<MsaTournament> loadFromAggregateResponse(String containerJson, Object item) {
		MsaTournament tournament = (MsaTournament) item;
		List<MsaTournament> tournaments = null;
		try {
			// The aggregate's data.tournament is passed as joData, and createTournaments reads a
			// "tournament" object inside it, so the expected shape is data.tournament.tournament.
			JSONObject jo = new JSONObject(containerJson).getJSONObject("data").getJSONObject("tournament");
			int tid = 0;
			// tid is 0 when no item is given; createTournaments uses it only in the branches
			// without a tournament "tid".
			if (tournament != null) tid = tournament.getIdentifier();
			tournaments = createTournaments(jo, tid);
		}
		catch(JSONException ex) {
			ex.printStackTrace();
		}
		// Returns null on a parse error, whereas load returns the failure placeholder.
		return tournaments;
	}
	
	/*
	 * Translate JSON response data into a local object.
	 */
	public List<MsaTournament> createTournaments(JSONObject joData, long id) {
		List<MsaTournament> tournaments = new ArrayList<MsaTournament>();

		try {
			JSONObject joTournament = joData.getJSONObject("tournament");
			// isNull is true for both a missing and a null "tid", and either case sends parsing to
			// one of the two branches without tournament details.
			if(joTournament.isNull("tid"))
				joTournament = null;
			JSONObject joScore = joData.isNull("score") ? null : joData.getJSONObject("score");

			MsaTournament tournament;
			if (joTournament != null){
				int freeGames = 0;
				if(joTournament.has("freeGames"))
					freeGames = joTournament.getInt("freeGames");
				long secUntilUpdate = 0L;
				if(joTournament.has("secuntilupd"))
					secUntilUpdate = joTournament.getLong("secuntilupd");

				if (joScore == null) {
					// Reads "fg" as the maximum free plays and "diff" as the remaining time, and
					// keeps only the first ten characters of "sd" and "ed". Free plays consumed
					// and games added start at 0.
					tournament = new MsaTournament(joTournament.getInt("tid"), joTournament.getString("n"), joTournament
							.getString("dscr"), joTournament.getString("sd").substring(0, 10), joTournament.getString("ed").substring(0, 10), joTournament
							.getString("nlt"), joTournament.getString("lid"), joTournament.getString("img"), joTournament
							.getInt("fg"), joTournament.getLong("diff"), freeGames, 0, joData.getInt("gamesPlayed"), 0, secUntilUpdate);
				}
				else{
		            // Same as the branch above, plus the user's rank and the score from "v".
		            tournament = new MsaTournament(joTournament.getInt("tid"), joTournament.getString("n"), joTournament
		                    .getString("dscr"), joTournament.getString("sd").substring(0, 10), joTournament.getString("ed").substring(0, 10), joTournament
		                    .getString("nlt"), joTournament.getString("lid"), joTournament.getString("img"), joTournament
		                    .getInt("fg"), joTournament.getLong("diff"), freeGames, 0, joData.getInt("gamesPlayed"), 0, joScore.getInt("rank"), joScore.getInt("v"), secUntilUpdate);
				}
				// This timestamp is what load sends back as cts on the next request.
				if (joData.has("cts_tour")) {
		            tournament.setTimestamp(joData.getLong("cts_tour"));
		        }
			}
			else if (joScore != null){
				// joTournament was set to null above, so it is read again; "diff" and
				// "secuntilupd" are required in this branch.
				joTournament = joData.getJSONObject("tournament");

				// The caller's id stands in for the missing tid, and "freeGames" is read from the
				// data object rather than the tournament object.
				tournament = new MsaTournament((int)id, joScore.getInt("rank"), joScore.getInt("v"), joData.getInt("freeGames"), joTournament.getLong("diff"), joTournament.getLong("secuntilupd"));
				tournament.setGamesPlayed(joData.getInt("gamesPlayed"));

			}
			else{
				joTournament = joData.getJSONObject("tournament");
				int freePlaysRemaining = 0;
				if(joData.has("freeGames"))
					freePlaysRemaining = joData.getInt("freeGames");
				long secUntilUpdate = 0L;
				if(joTournament.has("secuntilupd"))
					secUntilUpdate = joTournament.getLong("secuntilupd");
							
				// Only "diff" is required here; free games, seconds until update, games played,
				// description and name default or stay unset when absent.
				tournament = new MsaTournament((int)id, freePlaysRemaining, joTournament.getLong("diff"), secUntilUpdate);
				if (joData.has("gamesPlayed")) {
					tournament.setGamesPlayed(joData.getInt("gamesPlayed"));
				}
				if(joTournament.has("dscr"))
					tournament.setDescription(joTournament.getString("dscr"));
				if(joTournament.has("n"))
					tournament.setName(joTournament.getString("n"));
			}			
			tournaments.add(tournament);
		} catch (JSONException ex) {
			ex.printStackTrace();
			// A missing required key or a null value from the reply makes the whole result null,
			// not a partial list.
			tournaments = null;
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			tournaments = null;
		}

		return tournaments;
	}

	@Override
	public int save(List<MsaTournament> tournaments) {
		/*
		 * Send the free plays consumed and games played of the current tournament to the server.
		 * Call requires user identifier, tournament identifier, language, application id.
		 * Step: total free plays consumed.
		 */
		boolean success = true;
		// A null or empty list sends nothing and still reports RESULT_OK.
		if (tournaments != null) {
			if (tournaments.size() != 0) {
				MsaTournament currentTournament = tournaments.get(0); // assuming only one tournament is current
				
				StringBuffer sbContent = new StringBuffer();
				CrypterSession crypter = new CrypterSession(); // generate IV
				// The IV is sent in clear as hex under "i", and the same crypter object later
				// decrypts the server's reply.
				String iv = CrypterSession.byteToHex(crypter.getIV());
				try {
					sbContent.append("json={\"i\":\"");
					sbContent.append(URLEncoder.encode(iv, "UTF-8"));
					sbContent.append("\",\"v\":\"");

					// Plain payload before encryption; for example, tid 3, pid 42, 2 free plays
					// consumed and 1 game added give
					// {"freeGames":[{"tid":"3","pid":"42","step":"2","gamesPlayed":"1"}]}.
					StringBuffer params = new StringBuffer("{\"freeGames\":[");
					params.append("{\"tid\":\"");
					params.append(URLEncoder.encode(String.valueOf(currentTournament.getIdentifier()), "UTF-8"));
					params.append("\",\"pid\":\"");
					if(MsaProfileManager.getInstance().getMyProfile().getIdentifier() ==0)
						params.append(URLEncoder.encode(String.valueOf(MsaProfileManager.getInstance().getMyProfile().getNotRegisteredPlayerId()), "UTF-8"));
					else
						params.append(URLEncoder.encode(String.valueOf(MsaProfileManager.getInstance().getMyProfile().getIdentifier()), "UTF-8"));
					params.append("\",\"step\":\"");
					params.append(URLEncoder.encode(String.valueOf(currentTournament.getFreePlaysConsumed()), "UTF-8"));
					params.append("\",\"gamesPlayed\":\"");
					params.append(URLEncoder.encode(String.valueOf(currentTournament.getGamesPlayedAddition()), "UTF-8"));
					params.append("\"}");
					params.append("]}");
					// The ciphertext is hex-encoded and then URL-encoded under "v", so the posted
					// body reads json={"i":"<iv>","v":"<cipher>"}.
					sbContent.append(URLEncoder.encode(CrypterSession.byteToHex(crypter.encrypt(MsaLib.getCrypterKey().getBytes(), params.toString().getBytes())), "UTF-8"));
					sbContent.append("\"}");
				} catch (UnsupportedEncodingException uex) {
					uex.printStackTrace();
				}
				// The template has only %s slots, so no Locale is needed for the digits.
				String apiCallStr = String.format(API_CALL_SYNCHRONIZE_FREE_PLAYS, MsaLanguageManager.getInstance().getLanguage().getLanguage(), MsaLib.getAppId());
				try {
					String serverResponse = MsaHttpClient.getInstance().makeHttpPost(apiCallStr, sbContent.toString());
					if (serverResponse != null) {
						JSONObject joCrypted = new JSONObject(serverResponse);
						
						// Only the first 32 hex characters of "iv" are used, which is 16 bytes.
						String cryptedIV = joCrypted.getString("iv").substring(0, 32);
						String cryptedResponse = joCrypted.getString("request");
						String response = new String(crypter.decrypt(MsaLib.getCrypterKey().getBytes(),
								CrypterSession.hexToByte(cryptedIV),
								CrypterSession.hexToByte(cryptedResponse)));	
						
						// The decrypted text counts as a failure if it contains "error" anywhere.
						if (response == null || response.contains("error"))
							success = false;
					}
					else {
						success = false;
					}
				} catch (final JSONException ex) {
					// A reply without "iv" or "request", or one that is not JSON, makes getString
					// or the parser throw, and the save fails.
					success = false;
				}
			}
		}
		
		return success ? RESULT_OK : RESULT_ERROR;
	}	
	
	@Override
	public void clearDirtyFlag(Object item) {
	}

	@Override
	public void deleteData()  {
			// Deleting tournament data is not supported; every call throws.
			throw new UnsupportedOperationException();
	}

	@Override
	public void addToSavingQueue(List<MsaTournament> tournaments) {
		if (tournaments != null){
			if (tournaments.size() != 0) {
				MsaTournament currentTournament = tournaments.get(0); // assuming only one tournament is current
				long pid;
				if(MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0)
					pid = MsaProfileManager.getInstance().getMyProfile().getNotRegisteredPlayerId();
				else
					pid = MsaProfileManager.getInstance().getMyProfile().getIdentifier();
				
				try {
					StringBuffer sbContent = new StringBuffer();
					CrypterSession crypter = new CrypterSession(); // generate IV
					String iv = CrypterSession.byteToHex(crypter.getIV());
					// Builds a "freeGames":{"i":...,"v":...} fragment ending in a comma and hands
					// it to addParamsToHttpPost instead of posting it here.
					sbContent.append("\"freeGames\":{");
					sbContent.append("\"i\":\"");
					sbContent.append(URLEncoder.encode(iv, "UTF-8"));
					sbContent.append("\",\"v\":\"");

					// Unlike save, the encrypted text is only the array, for example
					// [{"tid":"3","pid":"42","step":"2","gamesPlayed":"1"}], because the
					// "freeGames" key is written in clear around it.
					StringBuffer params = new StringBuffer("[");
					{
						params.append("{\"tid\":\"");
						params.append(URLEncoder.encode("" + currentTournament.getIdentifier(), "UTF-8"));
						params.append("\",\"pid\":\"");
						params.append(URLEncoder.encode("" + pid, "UTF-8"));
						params.append("\",\"step\":\"");
						params.append(URLEncoder.encode("" + currentTournament.getFreePlaysConsumed(), "UTF-8"));
						params.append("\",\"gamesPlayed\":\"");
						params.append(URLEncoder.encode("" + currentTournament.getGamesPlayedAddition(), "UTF-8"));
						params.append("\"}");
					}
					params.append("]");
					sbContent.append(URLEncoder.encode(CrypterSession.byteToHex(crypter.encrypt(MsaLib.getCrypterKey().getBytes(), params.toString().getBytes())), "UTF-8"));
					sbContent.append("\"},");
					
					MsaHttpClient.getInstance().addParamsToHttpPost(sbContent.toString());
				}  catch (UnsupportedEncodingException uex) {
					uex.printStackTrace();
				}
			}
		}
	}

	@Override
	public int save(Object item, long id)  {
		// Saving a single item by id is not supported and always reports RESULT_ERROR.
		return RESULT_ERROR;
	}
	
	@Override
	public List<MsaTournament> getRecentlyUpdatedItems() {
		// This manager tracks no recent updates, so it always returns null.
		return null;
	}
}
