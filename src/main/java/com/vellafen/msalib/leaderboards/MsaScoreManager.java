/*
 * Coordinates leaderboard scores between the online manager and the local SQL manager through one
 * shared instance. Server reads run on new threads and report through MsaCallback; single-player
 * reads also upload that leaderboard's dirty local scores and cache the server result locally.
 * Pending uploads live in two parallel lists, filled together so that entry i of each belongs
 * together. syncScores sends them: on success RefreshLocalData clears dirty flags, stores the
 * returned scores and empties both lists, and on failure clearAllScores empties them.
 */
package com.vellafen.msalib.leaderboards;

import android.util.Log;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.util.ArrayList;
import java.util.List;

public class MsaScoreManager 
{
	MsaDataManager<MsaScore> m_onlineDM, m_localDM;
	/**
	 * Upload queue; entry i was loaded for entry i of leaderboardsToSync, and RefreshLocalData
	 * relies on that pairing.
	 */
	List<MsaScore> scoresToSync;
	List<MsaLeaderboard> leaderboardsToSync;
	
	//The Singleton instance of MsaScoreManager
	private static MsaScoreManager sharedInstance = null;
	
	private MsaScoreManager()
	{		
		m_onlineDM = new MsaScoreHttpManager();
		m_localDM = new MsaScoreSqlManager();
		scoresToSync = new ArrayList<MsaScore>();		
		leaderboardsToSync = new ArrayList<MsaLeaderboard>();
	}
	
	/**
	 * Synchronized lazy creation, so concurrent first calls still share one instance.
	 */
	public static synchronized MsaScoreManager getInstance() 
    {
        if (sharedInstance == null) 
        {
        	sharedInstance = new MsaScoreManager();
        }
        return sharedInstance;
    }
	
	@Override
	public Object clone() throws CloneNotSupportedException 
    {
        throw new CloneNotSupportedException();
    }
	
	public void initApiCalls()
	{
		m_onlineDM.initApiCalls();		
	}
	
	/**
	 * Always returns null; scores arrive only through the callback, which is called from the
	 * worker thread and receives null when the server read fails or is empty.
	 */
	public List<MsaScore> load(final Object param, final MsaCallback<List<MsaScore>> callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				List<MsaScore> scores = m_onlineDM.loadAll(param);
				if(callback != null)
				{
					callback.execAsync(scores);
				}
			}			
		};
		new Thread(r).start();
		return null;
	}
	
	public void loadOnePlayerScores(final Object param, final long playerId, final MsaCallback<List<MsaScore>> callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				// When the server read gives null, nothing is synced, cached or reported.
				List<MsaScore> scores = m_onlineDM.load(param, playerId, false);
				if(scores != null)
				{
					MsaLeaderboard lb = (MsaLeaderboard)param;
					setScoresToBeSynchronized(lb);
					// Uploads the queued dirty scores on this worker thread before the server's
					// scores overwrite the local copy.
					syncScores(null);
					m_localDM.save(scores);
					if(callback != null)
					{
						callback.execAsync(scores);
					}
				}
			}			
		};
		new Thread(r).start();
	}
	
	public void loadOnePlayerScoresFromAggregateResponse(String response, Object obj)
	{
		List<MsaScore> scores = m_onlineDM.loadFromAggregateResponse(response, obj);
		if(scores != null && scores.size() > 0)
		{
			m_localDM.save(scores);
		}		
	}
	
	public List<MsaScore> getOnePlayerScores(final Object param, final long playerId, final MsaCallback<List<MsaScore>> callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				List<MsaScore> scores = m_onlineDM.load(param, playerId, false);
				if(scores != null)
				{
					MsaLeaderboard lb = (MsaLeaderboard)param;
					setScoresToBeSynchronized(lb);
					syncScores(null);
					m_localDM.save(scores);
					if(callback != null)
					{
						callback.execAsync(scores);
					}
				}
			}			
		};
		new Thread(r).start();
		// Returns the cached list at once, before the worker refreshes it, so it can be older than
		// what the callback later receives.
		return m_localDM.load(param, playerId, false);
	}
	
	public MsaScore loadOnePlayerCachedScore(final Object param, final long playerId, int timeScope)
	{
		MsaScore score;
		// Out-of-range scopes fall back to all-time. The scope then serves as the index into the
		// cached list, so -1 reads the all-time entry.
		if(timeScope < 0 || timeScope > MsaLeaderboard.LeaderboardTimeScopeAllTime)
		{
			timeScope = MsaLeaderboard.LeaderboardTimeScopeAllTime;
		}
		List<MsaScore> scores = m_localDM.load(param, playerId, false);
		if(scores != null && scores.size() > timeScope)
		{
			Log.w("MSA", "myCachedScore: " + scores.get(timeScope).getScore() + " rank: " + scores.get(timeScope).getRank());
			score = scores.get(timeScope);
		}
		else
		{
			score = null;
			Log.w("MSA", "myCachedScore: NULL timescope" + timeScope);
		}
		return score;
	}
	
	public boolean saveScoreToLocal(Object obj, long value)
	{	
		return m_localDM.save(obj, value) == MsaDataManager.RESULT_OK;
	}
	
	public synchronized void setScoresToBeSynchronized(MsaLeaderboard leaderboard)
	{
		// dirty = true asks for the scores still waiting for upload; each is queued with its
		// leaderboard so both lists stay the same length.
		List<MsaScore> scoresLocal = m_localDM.load(leaderboard, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), true);
		if(scoresLocal == null)
		{
			return;
		}
		for(int i=0; i<scoresLocal.size(); i++)
		{
			scoresToSync.add(scoresLocal.get(i));
			leaderboardsToSync.add(leaderboard);
		}
	}
	
	/**
	 * Synchronized so that queue access does not overlap with the other methods that use the
	 * queue; results 1 and 2 both count as success.
	 */
	public synchronized void syncScores(MsaCallback<List<MsaScore>> callback)
	{
		int result;
		if(scoresToSync != null)
		{
			result = m_onlineDM.save(scoresToSync);
			// RESULT_OK and RESULT_NEW both lead to a local refresh.
			if(result != MsaDataManager.RESULT_ERROR)
			{	
				RefreshLocalData();
			}
			else
			{
				// the rows stay unsent in the database: the next sync queues them again
				clearAllScores();
			}
			if(callback !=null)
			{
				if(result == MsaDataManager.RESULT_NEW)
				{
					callback.execAsync(m_onlineDM.getRecentlyUpdatedItems());
				}
				else
				{
					callback.execAsync(null);
				}
			}
		}		
	}
	
	public void migrateScores(final List<MsaLeaderboard> leaderboards, final MsaCallback<Boolean> callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				// Starts both lists fresh, dropping anything already queued, then queues only the
				// first cached score of each leaderboard for the current profile.
				scoresToSync = new ArrayList<MsaScore>();		
				leaderboardsToSync = new ArrayList<MsaLeaderboard>();
				for(MsaLeaderboard leaderboard : leaderboards)
				{
					List<MsaScore> scoresLocal = m_localDM.load(leaderboard, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), false);
					if(scoresLocal != null)
					{
						if(scoresLocal.size() > 0)
						{
							scoresToSync.add(scoresLocal.get(0));
							leaderboardsToSync.add(leaderboard);
						}
					}
				}
				
				// The lists were just assigned, so an empty queue still reaches save, which
				// returns RESULT_OK for no items when a profile identifier is set.
				if(scoresToSync == null)
				{	
					if(callback != null)
					{
						callback.execAsync(true);
					}
					return;
				}	
				int result;
				result = m_onlineDM.save(scoresToSync);
				if(result == MsaDataManager.RESULT_ERROR)
				{
					Log.e("MSA", "Error migrating data from default player to registered player (scores)");
				}
				leaderboardsToSync = new ArrayList<MsaLeaderboard>();		
				scoresToSync = new ArrayList<MsaScore>();
				if(callback != null)
				{
					callback.execAsync(result != MsaDataManager.RESULT_ERROR);
				}
			}
		};
		new Thread(r).start();
	}
	
	public synchronized void addScoresToSendingQueue()
	{		
		// The queue is not cleared here.
		m_onlineDM.addToSavingQueue(scoresToSync);
	}
	
	public synchronized void RefreshLocalData()
	{
		// scoresToSync's size indexes leaderboardsToSync, so both lists must have equal length.
		for(int i = 0; i < scoresToSync.size(); i++)
		{
			m_localDM.clearDirtyFlag(leaderboardsToSync.get(i));
		}
		List<MsaScore> scores = new ArrayList<MsaScore>();
		List<MsaScore> updatedItems = m_onlineDM.getRecentlyUpdatedItems();
		if(updatedItems != null)
		{
			for(int i=0; i<updatedItems.size(); i++)
			{
				// Consecutive updated items are grouped, and a batch is saved whenever an item's
				// leaderboard id differs (by !=) from the previous one.
				if(i > 0 && updatedItems.get(i-1).getLeaderboardId() != updatedItems.get(i).getLeaderboardId())
				{					
					m_localDM.save(scores);
					scores = new ArrayList<MsaScore>();
				}
				scores.add(updatedItems.get(i));						
			}
		}
		// Saves the last batch, which is empty when the server returned nothing.
		m_localDM.save(scores);		
		leaderboardsToSync = new ArrayList<MsaLeaderboard>();
		scoresToSync = new ArrayList<MsaScore>();		
	}
	
	public synchronized void clearAllScores()
	{
		scoresToSync = new ArrayList<MsaScore>();		
		leaderboardsToSync = new ArrayList<MsaLeaderboard>();
	}
}
