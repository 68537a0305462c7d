/*
 * Holds one tournament's server details, the user's score and rank, and free-play and game
 * counters that the client changes locally before reporting them back. The constructors match the
 * different server replies: full details with or without a score, a user-only slice with a score,
 * and a minimal form with free plays and timers. The one-argument form, used with
 * TOURNAMENT_SYNC_FAILED_ID, marks a failed load. consumeFreePlays and incrementGamesPlayed each
 * update a pair of counters, a total and a change since construction, and the HTTP manager sends
 * those changes as "step" and "gamesPlayed". The timestamp starts at 0 and is set from the server
 * reply so that the next load can pass it back.
 */
package com.vellafen.msalib.tournaments;

import com.vellafen.msalib.leaderboards.MsaScore;

public class MsaTournament {
	private String		m_name;
	private String		m_description;
	private String		m_startDate;
	private String		m_endDate;
	private String		m_triggerNlt;
	private String		m_leaderboardId;
	private String		m_imageUrl;
	private long		m_timestamp;
	/**
	 * Stays null in constructors that take no score, and getMyScore and getMyRank then return 0.
	 */
	private MsaScore	m_myScore;
	private long		m_remainingTime;
	private int			m_identifier;	// tournament number
	private int			m_maxFreePlays;
	private int			m_freePlays;
	private int			m_freePlaysConsumed;
	private int         m_gamesPlayed;
	/**
	 * Counts only games added after construction, since every constructor leaves it at 0. The sync
	 * payload sends this value, not m_gamesPlayed.
	 */
	private int         m_gamesPlayedAddition;
	private long        m_secUntilUpdate;
	
	/**
	 * Identifier of the placeholder tournament that the HTTP manager's load returns when the
	 * request gives no reply or the reply's "data" cannot be read.
	 */
	public static final int TOURNAMENT_SYNC_FAILED_ID = -1;
		
	MsaTournament(int identifier)
	{
		m_identifier = identifier;
	}

	/**
	 * Tournament data not account dependent.
	 * @param identifier
	 * @param name
	 * @param description
	 * @param startDate
	 * @param endDate
	 * @param triggerNlt
	 * @param leaderboardId
	 * @param imageUrl
	 * @param maxFreePlays
	 * @param remainingTime
	 * @param freePlays
	 * @param freePlaysConsumed
	 * @param gamesPlayed
	 * @param gamesPlayedAddition
	 * @param secUntilUpdate
	 */
	public MsaTournament(int identifier, String name, String description, String startDate, String endDate, String triggerNlt, 
							String leaderboardId, String imageUrl, int maxFreePlays, long remainingTime, int freePlays, int freePlaysConsumed, 
							int gamesPlayed, int gamesPlayedAddition, long secUntilUpdate)
	{
		m_identifier = identifier;
		m_name = name;
		m_description = description;
		m_startDate = startDate;
		m_endDate = endDate;
		m_triggerNlt = triggerNlt;
		m_leaderboardId = leaderboardId;
		m_imageUrl = imageUrl;
		m_maxFreePlays = maxFreePlays;
		m_remainingTime = remainingTime;
		m_freePlays = freePlays;
		m_freePlaysConsumed = freePlaysConsumed;
		m_gamesPlayed = gamesPlayed;
		m_gamesPlayedAddition = gamesPlayedAddition;
		m_secUntilUpdate = secUntilUpdate;
		m_timestamp = 0;
	}

	MsaTournament(int identifier, String name, String description, String startDate, String endDate, String triggerNlt, 
			String leaderboardId, String imageUrl, int maxFreePlays, long remainingTime, int freePlays, int freePlaysConsumed, 
			int gamesPlayed, int gamesPlayedAddition, int rank, long score, long secUntilUpdate)
	{
		this(identifier, name, description, startDate, endDate, triggerNlt, leaderboardId, imageUrl, maxFreePlays, remainingTime, freePlays, freePlaysConsumed, gamesPlayed, gamesPlayedAddition, secUntilUpdate);
		// The score reuses this tournament's leaderboard id, so getMyScore and getMyRank refer to
		// the same leaderboard as getLeaderboardId.
		m_myScore = new MsaScore(leaderboardId, score, rank);
	}
	
	/**
	 * Tournament data relative to current user.
	 * @param identifier
	 * @param rank
	 * @param score
	 * @param freePlays
	 * @param remainingTime
	 * @param secUntilUpdate
	 */
	MsaTournament(int identifier, int rank, long score, int freePlays, long remainingTime, long secUntilUpdate)
	{
		m_identifier = identifier;
		// This user-only form knows no leaderboard id, so the score carries an empty one and
		// m_leaderboardId stays null.
		m_myScore = new MsaScore("", score, rank);
		m_freePlays = freePlays;
		m_freePlaysConsumed = 0;
		m_secUntilUpdate = secUntilUpdate;
		m_remainingTime = remainingTime;
		m_timestamp = 0;
	}

	/**
	 * 
	 * @param identifier
	 * @param freePlays
	 * @param remainingTime
	 * @param secUntilUpdate
	 */
	public MsaTournament(int identifier, int freePlays, long remainingTime, long secUntilUpdate)
	{
		m_identifier = identifier;
		m_freePlays = freePlays;
		m_remainingTime = remainingTime;
		m_secUntilUpdate = secUntilUpdate;
		m_timestamp = 0;
	}

	public int getIdentifier() {
		return m_identifier;
	}

	public String getName() {
		return m_name;
	}
	
	public String getDescription() {
		return m_description;
	}

	public String getStartDate() {
		return m_startDate;
	}

	public String getEndDate() {
		return m_endDate;
	}

	public String getTriggerNlt() {
		return m_triggerNlt;
	}
	
	public String getLeaderboardId() {
		return m_leaderboardId;
	}

	public String getImageUrl() {
		return m_imageUrl;
	}

	public int getMaxFreePlays() {
		return m_maxFreePlays;
	}
	
	public long getRemainingTime() {
		return m_remainingTime;
	}
	
	public int getFreePlays() {
		return m_freePlays;
	}
	
	public int getFreePlaysConsumed() {
		return m_freePlaysConsumed;
	}
	
	public int getGamesPlayed() {
		return m_gamesPlayed;
	}

	public int getGamesPlayedAddition() {
		return m_gamesPlayedAddition;
	}
	
	public long getMyScore() {
		// Without a score object, both score and rank read as 0 rather than failing.
		return m_myScore == null ? 0 : m_myScore.getScore();
	}

	public int getMyRank() {
		return m_myScore == null ? 0 : m_myScore.getRank();
	}

	public long getSecUntilUpdate() {
		return m_secUntilUpdate;
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	/*
	 * Methods used to assemble the object.
	 */
	public void setName(String name) {
		m_name = name;
	}
	
	public void setDescription(String description) {
		m_description = description;
	}
	
	public void setStartDate(String startDate) {
		m_startDate = startDate;
	}
	
	public void setEndDate(String endDate) {
		m_endDate = endDate;
	}
	
	public void setTriggerNlt(String triggerNlt) {
		m_triggerNlt = triggerNlt;
	}
	
	public void setLeaderboardId(String leaderboadId) {
		m_leaderboardId = leaderboadId;
	}
	
	public void setImageUrl(String imageUrl) {
		m_imageUrl = imageUrl;
	}
	
	public void setMaxFreePlays(int maxFreePlays) {
		m_maxFreePlays = maxFreePlays;	
	}
	
	public void setFreePlays(int value) {
		m_freePlays = value;
	}
	
	public void setFreePlaysConsumed(int value) {
		m_freePlaysConsumed = value;
	}

	public void setGamesPlayed(int value) {
		m_gamesPlayed = value;
	}

	public void setGamesPlayedAddition(int value) {
		m_gamesPlayedAddition = value;
	}

	public void setSecUntilUpdate(long secUntilUpdate) {
		m_secUntilUpdate = secUntilUpdate;
	}

	public void setTimestamp(long value) {
		m_timestamp = value;
	}
	
	/*
	 * Specific modification, used during processing.
	 */
	public void consumeFreePlays(int value) {
		// Clamps the request to the free plays left. For example, with 2 left and value 5,
		// m_freePlays becomes 0 and m_freePlaysConsumed grows by 2.
		if (value > m_freePlays) value = m_freePlays;
		m_freePlays -= value;
		m_freePlaysConsumed += value;
	}

	public void incrementGamesPlayed(int value) {
		// Both grow together: the running total and the change since construction that save and
		// addToSavingQueue report.
		m_gamesPlayed += value;
		m_gamesPlayedAddition += value;
	}
	
	public void setMyScore(long score, int rank) {
		// Uses whatever m_leaderboardId holds at call time, which is null if neither a full
		// constructor nor setLeaderboardId has set it.
		m_myScore = new MsaScore(m_leaderboardId, score, rank);
	}
	
	public void setRemainingTime(long remainingTime) {
		m_remainingTime = remainingTime;
	}
}
