/*
 * Declares the contract for a manager of records of type T: a setup call for API calls, methods
 * that load lists of T, two save overloads, a saving queue, a dirty-flag reset and a delete.
 * Interface fields are implicitly public static final, so the int values below are shared
 * constants grouping save results, record dirty status and numbered commands.
 */
package com.vellafen.msalib;

import java.util.List;

public interface MsaDataManager<T> {
	
	// Save API return codes
	public static int		RESULT_ERROR														= 0;
	public static int		RESULT_OK															= 1;
	public static int		RESULT_NEW															= 2;
	public static int		RESULT_NOK															= 3;
	
	// Record sharing status
	public static int		RECORD_NOT_DIRTY													= 0;
	/**
	 * RECORD_NOT_DIRTY and RECORD_DIRTY reuse the values 0 and 1 of RESULT_ERROR and RESULT_OK, so
	 * a bare int cannot tell which group it came from.
	 */
	public static int		RECORD_DIRTY														= 1;
			
	// Command codes
	// 0 - 9 (MSA INTERFACE)	
	public static int		LOGIN																= 0;
	public static int		REGISTER															= 1;
	public static int		SEND_DEVICE_DATA													= 2;
	public static int		UPDATE_NICKNAME														= 3;
	public static int		UPDATE_LANGUAGE														= 4;
	public static int		UPDATE_DATA_TIMESTAMP												= 5;
	public static int		UPDATE_PLAYER_INFO													= 6;	
	public static int		REMOVE_LOCAL_PLAYER													= 7;	
	public static int		SEND_EMAIL															= 8;
	public static int		RESEND_REGISTRATION_EMAIL											= 9;
		
	// 10 - 19 (MSA PLAYER)
	public static int		AUTOGENERATE_NICKNAME												= 10;
	public static int		SET_FACEBOOK_ID														= 11;
	public static int		GET_ALL_DIRTY_ACHIEVEMENTS											= 12;
	public static int		GET_ALL_ACHIEVEMENTS_WITH_PROGRESS									= 13;
	public static int		GET_RECENTLY_UNLOCKED_ACHIEVEMENTS									= 14;
	public static int		UPDATE_ACHIEVEMENT_PROGRESS											= 15;
	public static int		UNLOCK_ACHIEVEMENT													= 16;
	public static int		UPDATE_ACHIEVEMENT_CUSTOM_INFO										= 17;
	public static int		UPDATE_TOURNAMENT_FREE_PLAYS										= 18;
	public static int		UPDATE_TOURNAMENT_GAMES_PLAYED										= 19;
	public static int		REMOVE_TOURNAMENT_PLAYER_DATA										= 20;
	public static int		ADD_FRIEND															= 21;
	public static int		REMOVE_FRIENDS														= 22;
	public static int		IMPORT_FRIENDS														= 23;	
	public static int		SET_CLIENT_CACHED_ITEM												= 24;
	public static int		REMOVE_CLIENT_CACHED_ITEM											= 25;
	public static int		SAVE_NOT_REGISTERED_PLAYER_ID										= 26;
	public static int		SEND_GAME_SAVE_PER_DEVICE											= 27;
	public static int		GET_GAME_SAVE_PER_DEVICE											= 28;
	public static int		UPDATE_BASE_URL														= 29;
	public static int		DEVICE_SAVE_CREATED													= 30;
	public static int		DEVICE_SAVE_SYNCHRONIZED											= 31;
	public static int		DEVICE_SAVE_CLEAR_DIRTY_FLAG										= 32;
	public static int		UPDATE_USED_PROFILE													= 33;
	/**
	 * Command codes 0 through 34 are each used once with no gaps, so a new command would take 35.
	 */
	public static int		SET_PLAYER_REGION  													= 34;
	
	// Pre-loading API calls
	public void initApiCalls();
	
	/**
	 * Parameters typed as Object leave each implementation to cast and check the type it expects.
	 */
	public List<T> load(Object param, long timeStamp, boolean loadChildren);
	public List<T> loadAll(Object param);
	public List<T> loadFromAggregateResponse(String data, Object records);
	public List<T> getRecentlyUpdatedItems();
	
	/**
	 * The single-record save takes an untyped record plus a long client-side id, while the list
	 * overload takes a typed batch.
	 */
	public int save(Object data, long oidClient);
	public int save(List<T> listData);
	
	public void addToSavingQueue(List<T> listData);
	public void clearDirtyFlag(Object record);
	
	public void deleteData();
}
