package com.vellafen.msalib.language;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.MsaDataManager;

import java.util.List;

/**
 * MSA manager for language.
 * Singleton class for accessing language data.
 */
public class MsaLanguageManager
{
	/**
	 * MsaLanguageHttpManager instance.
	 */
	MsaDataManager<MsaLanguage> m_onlineDM;
	/**
	 * Stored language - keeps copy of language specific data.
	 */
	private MsaLanguage m_language;
	/**
	 * Stores client app language code.
	 */
	private String      m_clientAppLanguage;
	/**
	 * Instance of MsaLanguageManager - singleton implementation.
	 */
	private static MsaLanguageManager sharedInstance;
	
	/**
	 * Default constructor.
	 * Initializes object variables. Sets English as default language.
	 */
	private MsaLanguageManager()
	{
		// The language is built lazily in getLanguage, so the client language can still change
		// before first use.
		m_onlineDM = new MsaLanguageHttpManager();
		m_clientAppLanguage = "en";
		m_language = null;
	}

	/**
	 * Return singleton instance of language manager.
	 * @return Returns singleton instance of language manager.
	 */
	public static synchronized MsaLanguageManager getInstance()
	{
		if (sharedInstance == null)
		{
			// Lazy creation is guarded by the synchronized method so two threads cannot build two
			// instances.
			sharedInstance = new MsaLanguageManager();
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
	 * Sets client app language selected by the localization manager.
	 * @param language client app language
	 */
	public void setClientAppLanguage(String language)
	{
		m_clientAppLanguage = language;
	}

	/**
	 * Returns current language if allready set, otherwise a language built from the client app language.
	 * @return Returns current MsaLanguage object.
	 */
	public synchronized MsaLanguage getLanguage()
	{
		if (m_language == null)
		{
			// Id 0 marks a language not yet confirmed by the server; it is cached, so later
			// setClientAppLanguage calls do not change it until verifyLanguage succeeds.
			m_language = new MsaLanguage(m_clientAppLanguage, 0);
		}
		return m_language;
	}
	
	/**
	 * Verifies language. Changes language settings after verification according to client app language.
	 * @param callback callback object, which implements MsaCallback class
	 */
	public void verifyLanguage(final MsaCallback<Boolean> callback)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on a new thread; m_clientAppLanguage is read at run time, not when
				// verifyLanguage was called.
				List<MsaLanguage> languages = m_onlineDM.loadAll(m_clientAppLanguage);
				if (languages != null)
				{
					// loadAll returns either null or a list with one element, so index 0 is
					// present.
					synchronized (MsaLanguageManager.this)
					{
						m_language = languages.get(0);
					}
					callback.execAsync(true);
				}
				else
				{
					// On failure the previous language, or the lazily built default, stays in
					// place.
					callback.execAsync(false);
				}
			}
		};
		new Thread(r).start();
		
	}

}
