package com.vellafen.msalib.profile;

/**
 * Base profile shared by the current user and other players; fields default to 0, null and false.
 */
public class MsaProfile {
	private long        m_identifier;
	private String      m_nickname;
	private String      m_avatar;
	private boolean     m_isBnid; /*bnid registered*/
	
	/**
	 * Leaves identifier 0 and nickname null.
	 */
	public MsaProfile() {
		
	}
	
	/**
	 * @param identifier
	 * @param nickname
	 */
	public MsaProfile(long identifier, String nickname) {
		m_identifier = identifier;
		m_nickname = nickname;
	}

	/**
	 * Retrieves the identifier for the profile.
	 * @return Identifier.
	 */
	public long getIdentifier() {
		return m_identifier;
	}

	/**
	 * Retrieves the nickname of the user.
	 * @return Nickname.
	 */
	public String getNickname() {
		return m_nickname;
	}

	/**
	 * Retrieves the URL of the profile's avatar
	 * @return URL of the avatar, or an empty string if none is set.
	 */
	public String getAvatar() {
		// Never returns null, so callers can use the result without a null check.
		return m_avatar == null ? "" : m_avatar;
	}

	public boolean isBNID()
	{
		return m_isBnid;
	}
	
	public void setIdentifier(long identifier)
	{
		m_identifier = identifier;
	}
	
	public void setNickname(String nickname)
	{
		m_nickname = nickname;
	}
	
	public void setAvatar(String avatar)
	{
		m_avatar = avatar;
	}
	
	public void setBNID(boolean bBNID)
	{
		m_isBnid = bBNID;
	}
}
