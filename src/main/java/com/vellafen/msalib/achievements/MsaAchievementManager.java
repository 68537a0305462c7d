package com.vellafen.msalib.achievements;

import android.util.Log;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.MsaDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that keeps an in-memory achievement list in front of a local store and an
 * online store, and syncs between them.
 */
public class MsaAchievementManager {
	private static MsaAchievementManager sharedInstance;
	
	MsaDataManager<MsaAchievement> m_onlineDM;
	MsaDataManager<MsaAchievement> m_localDM;
	
	private List<MsaAchievement> m_achievements;
	private boolean m_bForceSubmit;
	
	private boolean bMigratingAchievements;
	
	// The rows the last sync or migration loaded to send; only what they held is taken off after it
	private List<MsaAchievement> m_sentAchievements;
	
	private MsaAchievementManager() {
		m_onlineDM = new MsaAchievementHttpManager();
		m_localDM = new MsaAchievementSqlManager();
		
		bMigratingAchievements = false;
	}
	
	public static synchronized MsaAchievementManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new MsaAchievementManager();
		}
		
		return sharedInstance;
	}
	
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}
	
	public void initApiCalls() {
		m_onlineDM.initApiCalls();
	}
	
	/**
	 * Looks only at the in-memory list and never reads the local store. Returns null when nothing
	 * matches. If the list was never loaded, this creates it empty, so later callers can add to
	 * it.
	 */
	public MsaAchievement getAchievementById(String achievementId) {
		if (m_achievements != null) {
			for (int i = 0; i < m_achievements.size(); i++) {
				MsaAchievement ach = m_achievements.get(i);
				if (achievementId.contentEquals(ach.getIdentifier())) {				
					return ach;
				}
			}
		}
		else
		{
			m_achievements = new ArrayList<MsaAchievement>();
		}
		//do not load achievements from local database
		//this method only looks up the in-memory achievement info
		//since getAchievements loads them from the local DB
		return null;
	}
	
	public void loadAchievements(final MsaCallback<List<MsaAchievement>> callback) {
		Runnable r = new Runnable() {
			public void run() {
				// Sends the dirty local rows to the server first, so that the server list loaded
				// next already holds local progress.
				List<MsaAchievement> achievementsLocal = m_localDM.load(null, MsaDataManager.GET_ALL_DIRTY_ACHIEVEMENTS, true);
				m_sentAchievements = achievementsLocal;
				
				if (achievementsLocal != null) {
					//save to server
					int result = m_onlineDM.save(achievementsLocal);
					
					//clear local/dirty if necessary
					if(result != MsaDataManager.RESULT_ERROR) {
						// A non-zero save result means the server took the data. Local rows are
						// then rebuilt from the server reply and their dirty flags are cleared.
						refreshLocalData();
					}
				}
				
				//load all from server
				List<MsaAchievement> achievements = m_onlineDM.loadAll(null);
				
				//save to local
				if(achievements != null && achievements.size() > 0) {
					m_localDM.save(achievements);
				}
				
				//load from local since it has all achievements info
				m_achievements = m_localDM.loadAll(null);
				
				if (callback != null) {
					callback.execAsync(m_achievements);
				}
			}
		};
		
		new Thread(r).start();
	}
	
	public List<MsaAchievement> loadAchievementsFromAggregateResponse(String response) 
	{
		List<MsaAchievement> achievementsOnl = m_onlineDM.loadFromAggregateResponse(response, null);
		//save to local
		if(achievementsOnl != null && achievementsOnl.size() > 0) {
			m_localDM.save(achievementsOnl);
		}
		
		//load from local
		m_achievements = m_localDM.loadAll(null);
		
		return m_achievements;
	}
	
	/**
	 * With a callback, a background thread fills from the server when the local store is empty.
	 * Either way, this returns what the local store holds right now, which may be empty until that
	 * thread finishes.
	 */
	public List<MsaAchievement> getAchievements(final MsaCallback<List<MsaAchievement>> callback) {
		if (callback != null) {
			Runnable r = new Runnable() {
				public void run() {
					//try to load from local first
					m_achievements = m_localDM.loadAll(null);
					
					//no achievements loaded from local DB
					if (m_achievements == null || m_achievements.size() == 0) {
						//load from server
						List<MsaAchievement> achievements = m_onlineDM.loadAll(null);
						
						//save retrieved achievements to local DB
						if(achievements != null && achievements.size() > 0) {
							m_localDM.save(achievements);
						}
						//load from actual local DB
						m_achievements = m_localDM.loadAll(null);
					}
					
					//if there is a callback, execute it
					if (callback != null) {
						callback.execAsync(m_achievements);
					}
				}
			};
			
			new Thread(r).start();
		}
		
		m_achievements = m_localDM.loadAll(null);
		
		return m_achievements;
	}
	
	public boolean unlock(String achievementId) {
		boolean success = true;
		MsaAchievement ach = this.getAchievementById(achievementId);
		if (ach == null) 
		{
			Log.w("MSA", "ACHIEVEMENT NOT FOUND" + achievementId);
			// The new entry is added to the in-memory list so later lookups find it. It depends on
			// getAchievementById having created the list.
			ach = new MsaAchievement(achievementId, 1);
			m_achievements.add(ach);
		}
		if(!ach.getCompleted()) {
			ach.unlock();
			m_localDM.save(ach, MsaDataManager.UNLOCK_ACHIEVEMENT);
			
			// Marks that an unlock is waiting to be sent to the server.
			this.setForceSubmit(true);
		}
		else {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Returns true only when this call completes the achievement. Partial progress is saved but
	 * still returns false.
	 */
	public boolean updateProgress(String achievementId, int value, int targetId) {		
		boolean success = true;
		MsaAchievement ach = this.getAchievementById(achievementId);
		if (ach == null) 
		{
			Log.w("MSA", "ACHIEVEMENT NOT FOUND" + achievementId);
			// This entry is never added to the in-memory list, so a repeat call with the same id
			// builds a fresh one again.
			ach = new MsaAchievement(achievementId, targetId+1);
		}
		if(!ach.getCompleted()) {
			ach.updateProgress(value, targetId);
			m_localDM.save(ach, MsaDataManager.UPDATE_ACHIEVEMENT_PROGRESS);
			
			if(ach.getCompleted()) {
				this.setForceSubmit(true);
			}
			else {
				success = false;
			}
		}
		else {
			success = false;
		}
		
		return success;
	}
	
	public void updateCustomInfo(String achievementId, String customInfo) {
		MsaAchievement ach = this.getAchievementById(achievementId);
		if (ach == null) 
		{
			Log.w("MSA", "ACHIEVEMENT NOT FOUND" + achievementId);
			ach = new MsaAchievement(achievementId, 1);
		}
		ach.setCustomInfo(customInfo);
		m_localDM.save(ach, MsaDataManager.UPDATE_ACHIEVEMENT_CUSTOM_INFO);
	}
	
	public void setForceSubmit(boolean bForceSubmit) {	
		m_bForceSubmit = bForceSubmit;
	}
	
	public boolean getForceSubmit() {
		return m_bForceSubmit;
	}
	
	public void syncAchievements(boolean bWaitToSendAllData, final MsaCallback<List<MsaAchievement>> callback) {
		
		// While a migration is running, a sync would send rows the migration is also sending. The
		// callback still fires, with null.
		if (bMigratingAchievements) {
			if (callback != null) {
				callback.execAsync(null);
			}
			return;
		}
		
		final List<MsaAchievement> achievements = m_localDM.load(null, MsaDataManager.GET_ALL_DIRTY_ACHIEVEMENTS, true);
		m_sentAchievements = achievements;
		if(bWaitToSendAllData) {
			// The rows are queued, and the callback is not invoked on this path.
			m_onlineDM.addToSavingQueue(achievements);
		}
		else {
			Runnable r = new Runnable() { 
				public void run () {
					int result = m_onlineDM.save(achievements);
					
					//refresh local data if necessary
					if(result != MsaDataManager.RESULT_ERROR) {
						refreshLocalData();
					}
					
					//if there is a callback, execute it
					if (result == MsaDataManager.RESULT_NEW) {
						if (callback != null) {
							callback.execAsync(m_onlineDM.getRecentlyUpdatedItems());
						}
					}
					else {
						if (callback != null) {
							callback.execAsync(null);
						}
					}
				}
			};
			
			new Thread(r).start();
		}
	}
	
	public List<MsaAchievement> getRecentlyUnlockedAchievements() {
		return m_localDM.load(null, MsaDataManager.GET_RECENTLY_UNLOCKED_ACHIEVEMENTS, true);
	}
	
	public void migrateAchievements(final MsaCallback<Boolean> callback) {
		// Set before the thread starts, so a sync called right after this is refused.
		bMigratingAchievements = true;
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				//load achievements from local
				List<MsaAchievement> achievements = m_localDM.load(null, MsaDataManager.GET_ALL_ACHIEVEMENTS_WITH_PROGRESS, false);
				m_sentAchievements = achievements;
				
				if (achievements == null || achievements.size() == 0) {
					bMigratingAchievements = false;
					if (callback != null) {
						callback.execAsync(true);
					}
					return;
				}
				
				int result = m_onlineDM.save(achievements);
				
				if(result == MsaDataManager.RESULT_ERROR) {
					Log.e("MSA", "Error migrating data from default player to registered player (achievements)");
				}
				else {
					//clear local
					refreshLocalData();
				}
				
				bMigratingAchievements = false;
				
				if (callback != null) {
					callback.execAsync(result != MsaDataManager.RESULT_ERROR);
				}
			}
		};
		
		new Thread(r).start();
	}
	
	//clear local data to be consistent with server
	public void refreshLocalData() {
		// only what was sent is taken off: a change saved while the sent rows were on their way,
		// to them or to others, stays dirty for the next sync
		List<MsaAchievement> sent = m_sentAchievements;
		
		//repopulate local with online data
		m_localDM.save(m_onlineDM.getRecentlyUpdatedItems());
		
		m_achievements = m_localDM.loadAll(null);
		
		if (m_achievements != null) {
			for (MsaAchievement ach : m_achievements) {
				// Additions already pushed to the server are taken off, so they are not sent a
				// second time.
				int [] additions = ach.getAddition();
				for (int s = 0; additions != null && sent != null && s < sent.size(); s++) {
					int [] sentAdditions = sent.get(s).getAddition();
					if (sentAdditions != null && ach.getIdentifier().equals(sent.get(s).getIdentifier())) {
						for (int i = 0; i < additions.length && i < sentAdditions.length; i++) {
							additions[i] = Math.max(0, additions[i] - sentAdditions[i]);
						}
						ach.setAddition(additions);
					}
				}
			}
		}
		
		m_localDM.clearDirtyFlag(sent);
	}
	
	public void deleteCachedData() {
		m_localDM.deleteData();
		m_achievements = null;
	}
}
