/*
 * Reacts to session state changes: an opened session triggers a request for the user's details,
 * while a closed one wipes the cached details in the fb-details preferences and reports a failed,
 * non-cancelled login, which also drops any pending action.
 */
package com.zenlelor.facebook;

import android.content.SharedPreferences;

import com.facebook.Session;
import com.facebook.SessionState;

public class SessionStatusCallback implements Session.StatusCallback 
{
	public void call(Session session, SessionState state, Exception exception) 
	{
		/* ---------------------------------------------------------
		* Get user details on Open session
		* --------------------------------------------------------- */

		if (state.isOpened()) 
		{
			FacebookManager.requestUserData();
		}
		else if(state.isClosed()) 
		{
			SharedPreferences.Editor sharedPrefEditor = 
				FacebookManager.m_pMainInstance.getSharedPreferences(FacebookManager.USER_DETAILS_KEY, android.content.Context.MODE_PRIVATE).edit(); 
			sharedPrefEditor.clear();
			sharedPrefEditor.commit();
			FacebookManager.LoginProcessFinished(null, false);
		}
	}
}
