/*
 * Holds one leaderboard score entry: the leaderboard identifier, the player's profile, the score
 * value, a rank and a timestamp. Constructors that take no rank or timestamp leave those fields at
 * 0. The constructor with only a score and a rank takes the player from
 * MsaProfileManager.getInstance().getMyProfile(), so it describes the current user's own entry.
 * The name and id getters still work when the profile is null.
 */
package com.vellafen.msalib.leaderboards;

import com.vellafen.msalib.profile.MsaProfile;
import com.vellafen.msalib.profile.MsaProfileManager;

public class MsaScore {
	private MsaProfile m_playerProfile;
	private String m_leaderboardId;
	private long m_score;
	private int m_rank;
	private long m_timeStamp;

	public MsaScore(String leaderboardId, long playerId, String playerName, long score) {
		m_leaderboardId = leaderboardId;
		m_playerProfile = new MsaProfile(playerId, playerName);
		m_score = score;
	}

	public MsaScore(String leaderboardId, long score, int rank) {
		m_leaderboardId = leaderboardId;
		m_score = score;
		m_rank = rank;
		m_playerProfile = MsaProfileManager.getInstance().getMyProfile();
	}

	public MsaScore(String leaderboardId, long playerId, String playerName, long score, int rank, long timeStamp) {
		m_leaderboardId = leaderboardId;
		m_playerProfile = new MsaProfile(playerId, playerName);
		m_score = score;
		m_rank = rank;
		m_timeStamp = timeStamp;
	}

	public MsaProfile getPlayer() {
		return m_playerProfile;
	}
	
	/**
	 * Returns an empty string when no profile is set, for example after setPlayer(null) or when
	 * getMyProfile returned null.
	 */
	public String getPlayerName() {
		return m_playerProfile == null? "": m_playerProfile.getNickname();
	}

	/**
	 * Returns 0 when no profile is set, the same fallback rule as getPlayerName.
	 */
	public long getPlayerId() {
		return m_playerProfile == null? 0: m_playerProfile.getIdentifier();
	}

	public String getLeaderboardId() { 
		return m_leaderboardId; 
	}
	
	public long getScore() { 
		return m_score; 
	}
	
	public int getRank() { 
		return m_rank; 
	}
	
	public long getTimeStamp() { 
		return m_timeStamp; 
	}
	
	public void setPlayer(MsaProfile playerProfile) { 
		m_playerProfile = playerProfile; 
	}
	
	public void setLeaderboardId(String lbId) { 
		m_leaderboardId = lbId; 
	}
	
	public void setScore(long score) { 
		m_score = score; 
	}
	
	public void setRank(int rank) { 
		m_rank = rank; 
	}
	
	public void setTimeStamp(long timeStamp) { 
		m_timeStamp = timeStamp; 
	}

}
