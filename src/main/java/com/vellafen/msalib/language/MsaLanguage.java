package com.vellafen.msalib.language;

/**
 * <b>MSA language class</b>
 * <p>
 * Container for the MSA connection language. It holds language acronym (e.g. en) and language specific code.
 */
public class MsaLanguage
{
	/**
	 * Language acronym.
	 */
	private String m_language;
	/**
	 * Language code.
	 */
	private int    m_languageId;
	
	/**
	 * Constructor.
	 * @param language Language acronym.
	 * @param languageId Language code.
	 */
	public MsaLanguage(String language, int languageId)
	{
		// The acronym is not checked or normalised here; null is stored as given.
		m_language = language;
		m_languageId = languageId;
	}

	/**
	 * Accessors are plain field reads and writes with no validation of either value.
	 */
	public String getLanguage()
	{
		return m_language;
	}
	
	public int getLanguageId()
	{
		return m_languageId;
	}
	
	public void setLanguage(String language)
	{
		m_language = language;
	}
	
	public void setLanguageId(int languageId)
	{
		m_languageId = languageId;
	}
}
