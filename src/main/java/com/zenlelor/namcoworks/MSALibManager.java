/*
 * Connects the game's main activity to MsaLib. Init picks a language code from the device locale
 * and starts the library with the activity and its layout, while Pause and Resume forward
 * lifecycle events.
 */
package com.zenlelor.namcoworks;

import android.util.Log;

import com.vellafen.msalib.MsaLib;

import java.util.Locale;

public class MSALibManager {

	static public void Pause() {
		MsaLib.Pause();

	}

	static public void Resume(boolean showWelcomePopup) {
		MsaLib.Resume(showWelcomePopup, main.instance, main.instance.rl);
	}

	static public void Init(String address, String versionServer,
			String versionGWTClient) {
		// check for language
		String lang = "en";
		// Only the language code is compared, ignoring case, and any unmatched locale keeps en.
		// Catalan also maps to es, and Portuguese maps to pt only with country BR, so pt_PT stays
		// en.
		if ((Locale.getDefault().getLanguage()
				.compareToIgnoreCase(Locale.FRENCH.getLanguage())) == 0)
			lang = "fr";
		else if ((Locale.getDefault().getLanguage()
				.compareToIgnoreCase(Locale.ITALIAN.getLanguage())) == 0)
			lang = "it";
		else if ((Locale.getDefault().getLanguage()
				.compareToIgnoreCase(Locale.GERMAN.getLanguage())) == 0)
			lang = "de";
		else if ((Locale.getDefault().getLanguage()
				.compareToIgnoreCase(Locale.JAPANESE.getLanguage())) == 0)
			lang = "ja";
		else if ((Locale.getDefault().getLanguage().compareToIgnoreCase("es")) == 0)
			lang = "es";
		else if ((Locale.getDefault().getLanguage().compareToIgnoreCase("ca")) == 0)
			lang = "es";
		else if ((Locale.getDefault().getLanguage().compareToIgnoreCase("pt")) == 0
				&& Locale.getDefault().getCountry()
						.compareToIgnoreCase("BR") == 0)
			lang = "pt";

		// Without a main instance the library is not initialised at all, because it needs both the
		// activity and its layout rl.
		if (main.instance != null) {
			Log.d("MSA", "MSA lang init " + lang);
			MsaLib.initMsaLib(main.instance, lang,
					"com.vellafen.pacmantournaments",
					main.instance.rl, BuildConfig.m_bEnableMSADebug,
					BuildConfig.m_bEnableMSAAutoLogin, address, versionServer,
					versionGWTClient);
		}
	}

}
