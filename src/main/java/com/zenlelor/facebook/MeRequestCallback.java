package com.zenlelor.facebook;

import android.content.SharedPreferences;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

/**
 * Receives the logged-in user's own details: stores the first and last name (read back by
 * GetFirstName and GetLastName) and finishes the login with the full name. On error the login
 * is reported as failed.
 */
public class MeRequestCallback
		implements Request.GraphUserCallback 
	{
	@Override
	public void onCompleted(GraphUser user, Response response) 
	{
		// A response error or a null user ends the login with a null name.
		if (response.getError() != null || user == null)
		{
			FacebookManager.LoginProcessFinished(null, false);
			return;
		}
		SharedPreferences.Editor sharedPrefEditor = 
			FacebookManager.m_pMainInstance.getSharedPreferences(FacebookManager.USER_DETAILS_KEY, android.content.Context.MODE_PRIVATE).edit();
		sharedPrefEditor.putString(FacebookManager.USER_DETAILS_FIRST_NAME, user.getFirstName());
		sharedPrefEditor.putString(FacebookManager.USER_DETAILS_LAST_NAME, user.getLastName());
		// Stored before the name reaches native code, which may ask for it at once.
		sharedPrefEditor.commit();
		// The full name comes from getName, not from the stored first and last names.
		FacebookManager.LoginProcessFinished(user.getName(), false);
	}
}
