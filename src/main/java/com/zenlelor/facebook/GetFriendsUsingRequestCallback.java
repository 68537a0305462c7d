/*
 * Takes the friends who already use the app, fetched by SendRequest or QueueRequest.execute, and
 * shows the app-requests dialog with their IDs as suggestions and the message set beforehand. On a
 * response error nothing is shown or reported.
 */
package com.zenlelor.facebook;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class GetFriendsUsingRequestCallback
		implements Request.GraphUserListCallback 
	{
	private String m_pMessageToSend = null;
	
	public void SetMessageToSend(String message)
	{
		m_pMessageToSend = message;
	}
	@Override
	public void onCompleted(List<GraphUser> users, Response response) 
	{
		//Process friends using here.
		ArrayList<String> friendsIDList = new ArrayList<String>();
		if (response.getError() == null) 
		{
			for(int i = 0; i < users.size(); i++)
			{
				GraphUser user = users.get(i);
				friendsIDList.add(user.getId());
			}

			//Convert array list to array.
			String[] ids = friendsIDList.toArray(new String[0]);
			
			//Setup message
			final Bundle params = new Bundle();
			params.putString("message", m_pMessageToSend);
			// IDs 11 and 22 give "11,22"; with no friends the key is left out.
			if (users.size() > 0) params.putString("suggestions",	TextUtils.join(",", ids));
			
			//show dialog once friends has been retrieved.
			FacebookManager.showDialogWithoutNotificationBar("apprequests",params);
		}
	}
}
