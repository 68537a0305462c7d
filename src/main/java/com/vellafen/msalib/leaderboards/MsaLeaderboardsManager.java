package com.vellafen.msalib.leaderboards;

import android.util.Log;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.MsaDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Leaderboards manager</b>
 * <p>
 * Singleton class for accessing local and online leaderboard data.
 */
public class MsaLeaderboardsManager
{
	/**
	 * MsaLeaderboardsHttpManager instance.
	 */
	MsaDataManager<MsaLeaderboard> m_onlineDM;
	/**
	 * MsaLeaderboardsSqlManager instance.
	 */
	MsaDataManager<MsaLeaderboard> m_localDM;
	/**
	 * Stored leaderboards - loaded from @link{loadLeaderboards}.
	 */
	private List<MsaLeaderboard> m_leaderboards;
	/**
	 * Default leaderboard  - Index of the default leaderboard you wish to submit scores for.
	 */
	private int  m_defaultLeaderboardIndex;
	/**
	 * Instance of MsaLeaderboardsManager - singleton implementation.
	 */
	private static MsaLeaderboardsManager sharedInstance;
	/**
	 * Flag for forcing submiting scores on the leaderboards.
	 */
	private boolean m_bForceSubmit;

	
	/**
	 * Default constructor.
	 * Initializes object variables. Sets force submit flag to false.
	 */
	private MsaLeaderboardsManager()
	{
		m_onlineDM = new MsaLeaderboardsHttpManager();
		m_localDM = new MsaLeaderboardsSqlManager();
		m_leaderboards = new ArrayList<MsaLeaderboard>();
		m_bForceSubmit = false;
	}

	/**
	 * Return singleton instance of leaderboards manager.
	 * @return Returns singleton instance of leaderboards manager.
	 */
	public static synchronized MsaLeaderboardsManager getInstance()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new MsaLeaderboardsManager();
		}
		return sharedInstance;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Initializes the API calls.
	 */
	public void initApiCalls()
	{
		m_onlineDM.initApiCalls();
	}
	
	/**
	 * Sets default leader board
	 * @param leaderboardId the default leaderboard for submiting scores
	 */
	public void setDefaultLeaderboard(String leaderboardId)
	{
		//get index of the default leaderboard
		for (int i = 0; i < m_leaderboards.size(); i++)
		{
			// No break, so with duplicate ids the last match wins; an unknown id leaves the
			// previous index.
			if (leaderboardId.contentEquals(m_leaderboards.get(i).getIdentifier()))
			{
				m_defaultLeaderboardIndex = i;
			}
		}
	}

	/**
	 * Returns the list of all loaded leader boards.
	 * @return list of all loaded leader boards
	 */
	public List<MsaLeaderboard> getLeaderboards()
	{
		if (m_leaderboards == null || m_leaderboards.size() == 0)
		{
			// Reloads from local storage whenever the cache is empty or null; the result may
			// itself be null.
			m_leaderboards = m_localDM.loadAll(null);
		}
		return m_leaderboards;
	}

	/**
	 * Gets the leader board with a given id
	 * @param leaderboardId the id of the leader board you need
	 * @return leaderboard with the requested id
	 */
	public MsaLeaderboard getLeaderboardById(String leaderboardId)
	{
		if (m_leaderboards == null || m_leaderboards.size() == 0)
		{
			m_leaderboards = m_localDM.loadAll(null);
		}
		
		// read once: a load on another thread may swap the list while this one is searched
		List<MsaLeaderboard> leaderboards = m_leaderboards;
		for (int i = 0; i < leaderboards.size(); i++)
		{
			MsaLeaderboard lb = leaderboards.get(i);
			// Identifiers carry the server prefix, so callers must pass the prefixed id.
			if (lb.getIdentifier().contentEquals(leaderboardId))
			{
				return lb;
			}
		}
		return null;
	}

	/**
	 * Gets the leader board with a given id and sets its parameters.
	 * After calling the function, the leaderboard of type MsaLeaderboard is called and its parameters set.
	 * After that its loadScores function is called to get the list of MsaScores with set parameters
	 * @param leaderboardId the id of the leader board you need
	 * @param timeScope - int which specifies time scope: Daily, Weekly, Monthly or All time
	 * @param playerScope - int which specifies player scope: All or only friends
	 * @param start - start index for loading scores
	 * @param count - count of scores to be loaded
	 * @param callback method callback
	 */
	public void getScores(String leaderboardId, int timeScope, int playerScope, int start, int count, MsaCallback<List<MsaScore>> callback)
	{
		MsaLeaderboard lb = getLeaderboardById(leaderboardId);
		if (lb != null)
		{
			// Scopes are set on the shared cached leaderboard object, so they persist for later
			// calls on it.
			lb.setTimeScope(timeScope);
			lb.setPlayerScope(playerScope);
			lb.loadScores(start, count, callback);
		}
	}



	/**
	 * Loads a scores for ONE PLAYER that is taken from global identifier in the MsaProfileManager.
	 * List of MsaScore objects belonging to this variable is also set to the parameter callback method. 
	 * @param leaderboard  MsaLeaderboard object which will load the scores from the web. Its calling function will only be called upon successful loading from web and parsing the results  
	 * @param callback callback object, which implements MsaCallback class
	 */
	public void loadMyScores(MsaLeaderboard leaderboard, MsaCallback<List<MsaScore>> callback)
	{
		leaderboard.loadMyScores(callback);
	}
	
	/**
	 * Loads a scores for ONE PLAYER that is taken from global identifier in the MsaProfileManager, from the aggregate method in MsaCloud class.
	 * @param leaderboard  MsaLeaderboard object for which the scores are loaded
	 * @param response aggregate response string
	 */
	public void loadMyScoresFromAggregateResponse(MsaLeaderboard leaderboard, String response)
	{
		leaderboard.loadMyScoresFromAggregateResponse(response);
	}

	/**
	 * Gets the score for ONE PLAYER that is taken from global identifier in the MsaProfileManager, for all time scopes.
	 * @param leaderboardId id of leaderboard for which players score will be retrieved
	 * @return a list of player scores for all time scopes
	 */
	public List<MsaScore> getMyScores(String leaderboardId, MsaCallback<List<MsaScore>> callback)
	{
		MsaLeaderboard lb = getLeaderboardById(leaderboardId);
		if (lb == null)
		{
			return null;
		}
		
		lb.setPlayerScope(MsaLeaderboard.LeaderboardPlayerScopeAll);
		return lb.getMyScores(callback);
	}
	
	/**
	 * Gets score for a given time scope. For getting the scores for all time scopes use getMyScores. 
	 * @param leaderboardId id of leaderboard for which player's score is retrieved
	 * @param timeScope - time scope for which players score will be retrieved
	 * Possible values are:
	 * <ul>
	 * <li>0 - Daily
	 * <li>1 - Weekly
	 * <li>2 - Monthly
	 * <li>3 - AllTime
	 * </ul>
	 * @return playe score for one time scope
	 */
	public MsaScore getMyScore(String leaderboardId, int timeScope, MsaCallback<List<MsaScore>> callback)
	{
		MsaLeaderboard lb = getLeaderboardById(leaderboardId);
		if (lb == null)
		{
			return null;
		}
		
		lb.setTimeScope(timeScope);
		lb.setPlayerScope(MsaLeaderboard.LeaderboardPlayerScopeAll);
		List<MsaScore> ms = lb.getMyScores(callback);
		
		// Relies on the returned list being indexed by time scope, 0 daily to 3 all time; a null
		// or shorter list throws here.
		return ms.get(timeScope);
	}

	/**
	 * Gets a cached scores for ONE PLAYER that is taken from global identifier in the MsaProfileManager, for the given leaderboard id.
	 * Function gets last scored saved to local sql for the given leaderboard.
	 */
	public MsaScore getMyCachedScore(String leaderboardId, int timeScope)
	{
		MsaLeaderboard lb = getLeaderboardById(leaderboardId);
		if (lb == null)
		{
			return null;
		}
		
		lb.setTimeScope(timeScope);
		lb.setPlayerScope(MsaLeaderboard.LeaderboardPlayerScopeAll);
		return lb.getMyCachedScores(timeScope);
	}
	
	/**
	 * Loads a list of MsaLeaderboard objects with its details filled. 
	 * List of MsaLeaderboard objects belonging to this variable is also set to the parameter callback method.
	 * After calling this method, the received list is saved to the MsaLeaderboardsManager's leaderboards variable and can be acessed later using getLeaderboards()
	 * @param callback callback object, which implements MsaCallback class
	 */
	public void loadLeaderboards(final MsaCallback<List<MsaLeaderboard>> callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				List<MsaLeaderboard> leaderboards = m_onlineDM.loadAll(null);
				// An empty or failed load keeps the previous leaderboards, but the callback still
				// receives the raw result, which may be null.
				if (leaderboards != null && leaderboards.size() > 0)
				{
					m_leaderboards = leaderboards;
					m_localDM.save(m_leaderboards);
				}
				
				if (callback != null)
				{
					callback.execAsync(leaderboards);
				}
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Loads a list of MsaLeaderboard objects from the aggregate method in the MsaCloud class with its details filled.
	 * After calling this method, the received list is saved to the MsaLeaderboardsManager's leaderboards variable and can be acessed later using getLeaderboards().
	 * @param response response string from the aggregate method in the MsaCloud class
	 * @return list of MsaLeaderboard objects
	 */
	public List<MsaLeaderboard> loadLeaderboardsFromAggregateResponse(String response)
	{
		List<MsaLeaderboard> leaderboards = m_onlineDM.loadFromAggregateResponse(response, null);
		if (leaderboards != null && leaderboards.size() > 0)
		{
			m_localDM.save(leaderboards);
		}
		m_leaderboards = m_localDM.loadAll(null);
		return m_leaderboards;
	}
	
	/**
	 * Returns the locally stored leaderboards and loads them in the background,
	 * from the server if none are stored locally.
	 * The loaded list is passed to the parameter callback method.
	 * @param callback callback object, which implements MsaCallback class
	 */
	public List<MsaLeaderboard> getLeaderboards(final MsaCallback<List<MsaLeaderboard>> callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				// The background load fills only this local list, so it never updates the manager's
				// cache.
				List<MsaLeaderboard> localLeaderboards = m_localDM.loadAll(null);
				
				if (localLeaderboards == null || localLeaderboards.size() == 0)
				{
					List<MsaLeaderboard> leaderboards = m_onlineDM.loadAll(null);
					if (leaderboards != null && leaderboards.size() > 0)
					{
						localLeaderboards = leaderboards;
						m_localDM.save(localLeaderboards);
					}
				}
				
				if (callback != null)
				{
					callback.execAsync(localLeaderboards);
				}
			}
		};
		new Thread(r).start();
		
		// Returns the local copy at once, without waiting for the server load on the thread.
		m_leaderboards = m_localDM.loadAll(null);
		
		return m_leaderboards;
	}
	
	
	/**
	 * Submit a score for one player to a leaderboard. Score will be submitted to parameters of the leaderboard object: 
	 * time and player scope, playerIdentifier being the one from MsaProfileManager.
	 * First findes a leaderboard with a corresponding id and add the score to that leaderboard
	 * @param leaderboardId id of leaderboard on which user will add his score
	 * @param value score that will be added to leaderboard
	 * @return Returns TRUE if score is added to local sql and FALSE is returned if an error has occured submiting a score to local DB.
	 */
	public boolean submitScore(String leaderboardId, long value)
	{
		MsaLeaderboard lb = getLeaderboardById(leaderboardId);
		if (lb == null)
		{
			Log.i("MsaLib", "Leaderboard with this id not found, creating a new one");
			 // An unknown id still accepts scores by creating a bare leaderboard with default
			 // settings and saving it locally.
			 lb = new MsaLeaderboard(leaderboardId);
			 List<MsaLeaderboard> leaderboards = new ArrayList<MsaLeaderboard>();
			 leaderboards.add(lb);
			 // A null or empty cache is replaced by the new list, since add on null would throw.
			 if (m_leaderboards == null || m_leaderboards.size() == 0)
			 {
				 m_leaderboards = leaderboards;
			 }
			 else
			 {
				 m_leaderboards.add(lb);
			 }
			 
			 m_localDM.save(leaderboards);
		}
		
		
		
		
		return lb.submitScore(value);
		
	}
	
	/**
	 * Sets the values of the force submit flag.
	 * @param bForceSubmit value to set the flag
	 */
	public void setForceSubmit(boolean bForceSubmit)
	{
		m_bForceSubmit = bForceSubmit;
	}
	
	/**
	 * Gets the values of the force submit flag.
	 * @return flag value
	 */
	public boolean getForceSubmit()
	{
		return m_bForceSubmit;
	}
	
	
	/**
	 * Sync the scores for all leaderboards.
	 * Either adds all scores to a sending queue or syncs them with the server in the background.
	 */
	public void syncScores(final boolean bWaitToSendAllData, final MsaCallback<List<MsaScore>> callback)
	{
		if (m_leaderboards == null || m_leaderboards.size() == 0)
		{
			// If local storage returns null, the loop below throws.
			m_leaderboards = m_localDM.loadAll(null);
		}
		//Add all leaderboards scores to sending queue; the list is read once, as a load on another
		//thread may swap it
		List<MsaLeaderboard> leaderboards = m_leaderboards;
		for (int i = 0; i < leaderboards.size(); i++)
		{
			MsaLeaderboard lb = leaderboards.get(i);
			lb.setScoresToBeSynchronized();
		}
		
		if (bWaitToSendAllData)
		{
			// Queued scores are only marked for sending here; no network call is made on this
			// path.
			MsaScoreManager.getInstance().addScoresToSendingQueue();
		}
		else
		{
			//Start synchronizing scores to server
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					MsaScoreManager.getInstance().syncScores(callback);
				}
			};
			new Thread(r).start();
		}
	}
	
	/**
	 * Clear all data for the leaderboards manager. Keep in mind after calling this function, none of the leaderboards data will be available.
	 */
	public void clearLeaderboardsData()
	{
		m_leaderboards = new ArrayList<MsaLeaderboard>();
		MsaScoreManager.getInstance().clearAllScores();
	}
	
	/**
	 * Refresh all locally saved data.
	 */
	public void refreshLocalData()
	{
		MsaScoreManager.getInstance().RefreshLocalData();
	}
	
	/**
	 * Delete all cached data
	 */
	public void deleteCachedData() {
		// Null rather than an empty list, so accessors reload from local storage next time.
		m_leaderboards = null;
		m_localDM.deleteData();
	}
}
