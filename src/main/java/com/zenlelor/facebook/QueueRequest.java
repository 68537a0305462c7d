/*
 * Holds one Facebook action deferred until login (a feed post, a friends-list fetch or an invite)
 * and replays it through execute once FacebookManager.LoginProcessFinished reports a logged-in
 * user. Each branch repeats what the matching FacebookManager method does when already logged in,
 * using the stored params bundle, and then clears FacebookManager's pending slot.
 */
package com.zenlelor.facebook;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class QueueRequest 
	{
	private FacebookManager.RequestType m_nType;
	private Bundle m_pParams;
	private boolean m_bToFriendsUsing;
	/**
	 * params is null for a friends fetch; bToFriendsUsing matters only for invites.
	 */
	public QueueRequest(FacebookManager.RequestType nType, Bundle params, boolean bToFriendsUsing)
	{
		m_nType = nType;
		m_pParams = params;
		m_bToFriendsUsing = bToFriendsUsing;
	}
	public FacebookManager.RequestType getType()
	{
		return m_nType;
	}
	public Bundle getParams()
	{
		return m_pParams;
	}
	public boolean sendToFriendsUsing()
	{
		return m_bToFriendsUsing;
	}
	
	public void execute()
	{
		// The checks are separate ifs, but the type holds one value, so at most one branch runs.
		if(m_nType == FacebookManager.RequestType.requestTypePost)
		{
			FacebookManager.m_pMainInstance.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					WebDialog feedDialog =
							(new WebDialog.FeedDialogBuilder(FacebookManager.m_pMainInstance,
							     Session.getActiveSession(),
							     m_pParams))
							    .setOnCompleteListener(FacebookManager.m_pPostRequestCallback)
							    .build();
					feedDialog.show();
				}
			});
		}
		if(m_nType == FacebookManager.RequestType.requestTypeGetFriends)
		{
			Session session = Session.getActiveSession();
		    Request req = Request.newMyFriendsRequest (session, FacebookManager.m_pRequestFriendsCallback);
		    req.executeAsync();
		}
		if(m_nType == FacebookManager.RequestType.requestTypeInvite)
		{
			// The message is taken back out of the bundle so the shared callback has it when the
			// friends-using request completes.
			if(m_bToFriendsUsing)
			{
				//Setup initial message
				String message = m_pParams.getString("message");
				((GetFriendsUsingRequestCallback)FacebookManager.m_pGetFriendsUsingRequestCallback).SetMessageToSend(message);
				
				Session session = Session.getActiveSession();
			    Request req = Request.newMyFriendsUsingAppRequest (session, FacebookManager.m_pGetFriendsUsingRequestCallback);
			    req.executeAsync();
			}
			else
			{
				FacebookManager.m_pMainInstance.runOnUiThread(new Runnable() {
					public void run()
					{
						WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(FacebookManager.m_pMainInstance,
							     Session.getActiveSession(),
							     m_pParams)).setOnCompleteListener(FacebookManager.m_pInviteRequestCallback).build();
						requestsDialog.show();
					}
				});
			}
		}
		// The slot is cleared right after dispatch, before the async request or dialog finishes,
		// so a new action can be queued meanwhile.
		FacebookManager.QueueRequestCompleted();
	}
}
