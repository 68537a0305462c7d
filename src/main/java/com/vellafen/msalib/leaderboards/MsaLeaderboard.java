package com.vellafen.msalib.leaderboards;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Leaderboards class </b>
 * <p>
 * MSA leaderboards class holds data for a single leaderboard.
 * It holds leaderboard data as well as a list of its MsaScore objects.
 * It also contains data for a players scores on the leaderboards and a cumulative score.
 * 
 */
public class MsaLeaderboard
{
	/**
	 * Leaderboard identifier given by the server.
	 */
	private String m_identifier;
	/**
	 * Leaderboard name given by the server.
	 */
	private String m_name;
	/**
	 * Leaderboard description given by the server.
	 */
	private String m_description;
	/**
	 * Format of the score. 1 - Integer, 2 - Float, 3 - Date.
	 */
	private int    m_format;
	/**
	 * Additional text used for viewing the score OnScreen so it can be ie. HP, XP etc.
	 */
	private String m_suffix;
	/**
	 * Order of the score <=> Ascending (1) = smaller scores are better, Descending (2) = bigger scores are better.
	 */
	private int m_sortOrder;
	/**
	 * Time scope defines weather the leaderboard you want to access to is daily, weekly or monthly.
	 * Parameter types are: 0 - daily, 1 - weekly, 2 - monthly, 3 - allTime
	 */
	private int m_timeScope;
	/**
	 * Leaderboard player scope identifying if the MsaLeaderboard object loads all players scores or only scores of friends.
	 * Valid values are: 0 - friends, 1 - all
	 */
	private int m_playerScope;
	/**
	 * Image URL for the leaderboards image.
	 */
	private String m_imageUrl;
	/**
	 * Flag which shows if the scores for this leaderboard are cumulative or not.
	 * Value set to true means that scores update will be cumulative.
	 */
	private boolean m_cumulative;
	/**
	 * Total number of players for one leaderboard.
	 */
	private int m_totalPlayersCount;
	/**
	 * List of scores.
	 */
	private List<MsaScore> m_scores;
	/**
	 * A list of the score for the game player for all timeScopes.
	 */
	private List<MsaScore> m_myScores;
	/**
	 * Start index for loading scores for this leaderboard in sorted 
	 * order specified with order parameter 
	 */
	private int m_requestStart;
	/**
	 * Number of records to be returned for this leaderboard in sorted 
	 * order specified via order parameter 
	 */
	private int m_requestCount;

	/**
	 * Constructor sets leaderboard identifier and initializing global variables.
	 * @param identifier leaderboard id
	 */
	MsaLeaderboard(String identifier)
	{
		// Defaults: descending order, daily scope, friends scope, format 0 which matches no format
		// constant.
		m_identifier = identifier;
		m_name = "";
		m_description = "";
		m_format = 0;
		m_suffix = "";
		m_sortOrder = LeaderboardSortOrderDescending;
		m_timeScope = LeaderboardTimeScopeDaily;
		m_playerScope = LeaderboardPlayerScopeFriends;
		m_imageUrl = "";
		m_cumulative = false;
		m_totalPlayersCount = 0;
	}

	/**
	 * Constructor sets all values.
	 * @param identifier leaderboard id
	 * @param name leaderboard name
	 * @param description leaderboard description
	 * @param format format of the score. 1 - Integer, 2 - Float, 3 - Date
	 * @param suffix additional text used for viewing the score OnScreen
	 * @param sortOrder order of the score. Ascending = smaller scores are better, Descending = bigger scores are better
	 * @param timeScope time scope defines weather the leaderboard you want to access to is daily, weekly or monthly
	 * @param playerScope leaderboard player scope identifying if the MsaLeaderboard object loads all players scores or only scores of friends
	 * @param imageUrl image URL for the leaderboards image
	 * @param cumulative flag which shows if the scores for this leaderboard are cumulative or not. TRUE means that scores update will be cumulative
	 * @param totalPlayersCount total number of players for that leaderboard
	 */
	MsaLeaderboard(String identifier, String name, String description, int format, String suffix, int sortOrder, int timeScope, int playerScope, String imageUrl, boolean cumulative, int totalPlayersCount)
	{
		// No range checks; sort order, time scope and player scope should use the constants
		// declared below.
		m_identifier = identifier;
		m_name = name;
		m_description = description;
		m_format = format;
		m_suffix = suffix;
		m_sortOrder = sortOrder;
		m_timeScope = timeScope;
		m_playerScope = playerScope;
		m_imageUrl = imageUrl;
		m_cumulative = cumulative;
		m_totalPlayersCount = totalPlayersCount;
	}
	
	/**
	 * Order of the score <=> Ascending = smaller scores are better, Descending = bigger scores are better.
	 */
	public static final int LeaderboardSortOrderAscending  = 1;
	/**
	 * Order of the score <=> Ascending = smaller scores are better, Descending = bigger scores are better.
	 */
	public static final int LeaderboardSortOrderDescending = 2;

	/**
	 * Format of the score as one of the int values.
	 */
	public static final int LeaderboardFormatInteger = 1;
	/**
	 * Format of the score as one of the possible float values.
	 */
	public static final int LeaderboardFormatFloat   = 2;
	/**
	 * Format of the score as one of the possible date values.
	 */
	public static final int LeaderboardFormatDate    = 3;

	/**
	 * Time scope of retrieved leaderboard values.
	 */
	public static final int LeaderboardTimeScopeDaily   = 0;
	/**
	 * Time scope of retrieved leaderboard values.
	 */
	public static final int LeaderboardTimeScopeWeekly  = 1;
	/**
	 * Time scope of retrieved leaderboard values.
	 */
	public static final int LeaderboardTimeScopeMonthly = 2;
	/**
	 * Time scope of retrieved leaderboard values.
	 */
	public static final int LeaderboardTimeScopeAllTime = 3;
	
	/**
	 * Player scope - limiting if user wants to leaderboard of all players or just of a certain group as friends.
	 */
	public static final int LeaderboardPlayerScopeFriends = 0;
	/**
	 * Player scope - limiting if user wants to leaderboard of all players or just of a certain group as friends.
	 */
	public static final int LeaderboardPlayerScopeAll     = 1;
	
	//================================GETTERS===============================================
	/**
	 * Returns the identifier of the leaderboard.
	 * @return id identifier of the leaderboard that will be returend
	 */
	public String getIdentifier()
	{
		return m_identifier;
	}
	
	/**
	 * Returns the name of the leaderboard.
	 * @return name of the leaderboard
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Returns the description of the leaderboard.
	 * @return description of the leaderboard
	 */
	public String getDescription()
	{
		return m_description;
	}
	
	/**
	 * Returns the format of the score.   
	 * @return format of the score
	 * Possible values are:
	 * <ul>
	 * <li>1 - Integer
	 * <li>2 - Float
	 * <li>3 - Date
	 * </ul>
	 */
	public int getFormat()
	{
		return m_format;
	}
	
	/**
	 * Returns the suffix text of the leaderboard.
	 * @return suffix text additional text used for viewing the score OnScreen
	 */
	public String getSuffix()
	{
		return m_suffix;
	}
	
	/**
	 * Returns the sort order of the leaderboard.
	 * @return sort order of the leaderboard
	 * Possible values are:
	 * <ul>
	 * <li>1 - Low To High
	 * <li>2 - High To Low
	 * </ul>
	 */
	public int getOrder()
	{
		return m_sortOrder;
	}
	
	/**
	 * Returns the timescope of the leaderboard.
	 * @return timescope of the leaderboard
	 */
	public int getTimeScope()
	{
		return m_timeScope;
	}
	
	/**
	 * Returns the playescope of the leaderboard.
	 * @return playerscope of the leaderboard
	 */
	public int getPlayerScope()
	{
		return m_playerScope;
	}
	
	/**
	 * Returns URL of the image.
	 * Image URL for the leaderboards image
	 * @return image URL
	 */
	public String getImageUrl()
	{
		return m_imageUrl;
	}
	
	/**
	 * Returns if the scores for this leaderboard are cumulative of not.
	 * @return TRUE means that scores update will be cumulative
	 */
	public boolean isCumulative()
	{
		return m_cumulative;
	}
	
	/**
	 * Returns total number of players for that leaderboard
	 * @return total number of players
	 */
	public int getTotalPlayersCount()
	{
		return m_totalPlayersCount;
	}

	/**
	 * Returns starting index of players for the requested leaderboards list.
	 * @return starting index of players
	 */
	public int getStartIndex()
	{
		return m_requestStart;
	}

	/**
	 * Returns the requested number of players for the leaderboard.
	 * @return requested number of players for the leaderboard
	 */
	public int getCount()
	{
		return m_requestCount;
	}
	
	/**
	 * Returns a list of MsaScore objects which belong to that leaderboard.
	 * The list is given according to leaderboard parameters set in loadScores() function
	 * @return a list of MsaScore objects
	 */
	public List<MsaScore> getScores()
	{
		return m_scores;
	}
	
	/**
	 * Gets my scores for all time scopes.
	 * @param callback callback object, which implements MsaCallback class
	 * @return a list of MsaScores
	 */
	public List<MsaScore> getMyScores(MsaCallback<List<MsaScore>> callback)
	{
		// The list from the score manager replaces m_myScores, so a null result clears the cached
		// scores that submitScore compares against.
		m_myScores = MsaScoreManager.getInstance().getOnePlayerScores(this, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), callback);
		return m_myScores;
	}
	
	//================================SETTERS===============================================
	
	/**
	 * Sets identifier for leaderboard.
	 * @param identifier leaderboard id
	 */
	public void setIdentifier(String identifier)
	{
		m_identifier = identifier;
	}
	
	/**
	 * Sets name for a leaderboard.
	 * @param name the name of the leaderboard
	 */
	public void setName(String name)
	{
		this.m_name = name;
	}
	
	/**
	 * Sets description for a leaderboard
	 * @param description description of the leaderboard 
	 */
	public void setDescription(String description)
	{
		this.m_description = description;
	}
	
	/**
	 * Sets the format of the score.
	 * Format of the score as one of the <br/>
	 * <ul>
	 *  <li>1 - Integer
	 * 	<li>2 - Float
	 * 	<li>3 - Date
	 * </ul>
	 * @param format score format
	 */
	public void setFormat(int format)
	{
		this.m_format = format;
	}
	
	/**
	 * Sets a suffix text for a leaderboard.
	 * @param suffix the additional text used for viewing the score OnScreen
	 */
	public void setSuffix(String suffix)
	{
		this.m_suffix = suffix;
	}
	
	/**
	 * Sets the sort order of the leaderboard.
	 * Possible values are:
	 * <ul> 
	 * 	<li>1 - Low To High
	 * 	<li>2 - High To Low
	 * </ul>
	 * @param sortOrder defines if lower scores are better or the bigger ones
	 */
	public void setOrder(int sortOrder)
	{
		this.m_sortOrder = sortOrder;
	}
	
	/**
	 * Sets the timescope of the leaderboard.
	 * @param timeScope identifies if the leaderboard is daily, weekly or monthly
	 */
	public void setTimeScope(int timeScope)
	{
		this.m_timeScope = timeScope;
	}
	
	/**
	 * Sets the playerscope of the leaderboard.
	 * Leaderboard player scope identifying if the MsaLeaderboard object loads all players scores or only scores of friends.
	 * @param playerScope playerscope as int
	 */
	public void setPlayerScope(int playerScope)
	{
		this.m_playerScope = playerScope;
	}
	
	/**
	 * Sets the image URL for the leaderboards image.
	 * @param imageUrl for the leaderboard
	 */
	public void setImageUrl(String imageUrl)
	{
		this.m_imageUrl = imageUrl;
	}
	
	/**
	 * Sets if the scores for this leaderboard are cumulative or not. 
	 * @param cumulative TRUE cumulative and FALSE not cumulative. 
	 * When the score is cumulative, after submiting a score for leaderboard it will be added to last submited score.
	 */
	public void setCumulative(boolean cumulative)
	{
		this.m_cumulative = cumulative;
	}
	
	/**
	 * Sets the total count of players for the leaderboard.
	 * @param totalPlayersCount total player count for loading score on leaderboard 
	 */
	public void setTotalPlayersCount(int totalPlayersCount)
	{
		this.m_totalPlayersCount = totalPlayersCount;
	}
	
	/**
	 * Sets my scores for all time scopes.
	 * @param scores list of MsaScores which will be saved and later returned by the getMyScores functions
	 */
	public void setMyScores(List<MsaScore> scores)
	{
		this.m_myScores = scores;
	}
	
	/**
	 * Loads a list of MsaScore objects which belong to that leaderboard.
	 * List of MsaScore objects belonging to this variable is also set to the parameter callback method.
	 * @param start start index of players that will be returned in the scores list
	 * @param count number of players that will be returned in the scores list 
	 * @param callback callback object, which implements MsaCallback class
	 */
	public void loadScores(int start, int count, final MsaCallback<List<MsaScore>> callback)
	{
		// Start and count are stored on the leaderboard before loading because the score manager
		// reads them from this object.
		m_requestStart = start;
		m_requestCount = count;
		MsaScoreManager.getInstance().load(this, new MsaCallback<List<MsaScore>>()
		{
			public void execAsync(List<MsaScore> scores)
			{
				// kept for getScores before the caller hears of them
				m_scores = scores;
				if (callback != null)
				{
					callback.execAsync(scores);
				}
			}
		});
	}

	/**
	 * Loads a scores for ONE PLAYER that is taken from global identifier in the MsaProfileManager.
	 * List of MsaScore objects belonging to this variable is also set to the parameter callback method.
	 * @param callback callback object, which implements MsaCallback class
	 */
	public void loadMyScores(MsaCallback<List<MsaScore>> callback)
	{
		// Requires a loaded profile; getMyProfile() is dereferenced directly.
		MsaScoreManager.getInstance().loadOnePlayerScores(this, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), callback);
	}
	
	/**
	 * Loads a scores for ONE PLAYER from the aggregate response string that is taken from global identifier in the MsaProfileManager.
	 * @param response String
	 */
	public void loadMyScoresFromAggregateResponse(String response)
	{
		MsaScoreManager.getInstance().loadOnePlayerScoresFromAggregateResponse(response, this);
	}
	
	/**
	 * Returns a cached score for ONE PLAYER that is taken from global identifier in the MsaProfileManager.
	 */
	public MsaScore getMyCachedScores(int timeScope)
	{
		// timeScope is passed explicitly and does not have to match m_timeScope.
		return MsaScoreManager.getInstance().loadOnePlayerCachedScore(this, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), timeScope);
	}
	
	/**
	 * Submit a score for one player to a leaderboard. 
	 * Score will be submitted to parameters of the leaderboard object: time and player scope, playerIdentifier being the one from MsaProfileManager 
	 * @param value value for score
	 *@return Returns TRUE if score is added to local sql and FALSE is returned if an error has occured submiting a score to local DB.
	 */

	public boolean submitScore(long value)
	{
		// Only the first entry is compared, so the first score is treated as the reference score
		// for improvement checks.
		if (m_myScores != null && m_myScores.size() != 0)
		{
			//if the score is not cumulative and the new score is better, overwrite the first score
			if (!m_cumulative && ((m_sortOrder == LeaderboardSortOrderDescending && value > m_myScores.get(0).getScore()) ||
				(m_sortOrder == LeaderboardSortOrderAscending  && value < m_myScores.get(0).getScore())))
			{
				m_myScores.get(0).setScore(value);
			}
			//else, if the score is cumulative, add it to the scores of all time scopes
			else if (m_cumulative)
			{
				// A cumulative score is always added, better or not, as the local store does.
				for (int i = 0; i < m_myScores.size(); i++)
				{
					m_myScores.get(i).setScore(m_myScores.get(i).getScore() + value);
				}
			}
		}
		//this is a first score for this leaderboard for this profile
		else
		{
			m_myScores = new ArrayList<MsaScore>();
			// The first local score has its two trailing numeric fields set to 0.
			MsaScore score = new MsaScore(m_identifier, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), MsaProfileManager.getInstance().getMyProfile().getNickname(), value, 0, 0);
			m_myScores.add(score);
		}
		
		// The raw submitted value is saved, not the updated or accumulated score, and this runs on
		// every path.
		return MsaScoreManager.getInstance().saveScoreToLocal(this, value);
	}
	
	/**
	 * Marks the scores of this leaderboard for synchronization.
	 */
	public void setScoresToBeSynchronized()
	{
		MsaScoreManager.getInstance().setScoresToBeSynchronized(this);
	}
}
