package com.zenlelor.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the whole friend list to native code in fixed-size blocks, bracketed by
 * StartSendingFriendsList and EndSendingFriendsList.
 */
public class GetFriendsRequestCallback
		implements Request.GraphUserListCallback 
	{
	final private static int MAX_NUMBER_FRIENDS_TO_SEND_TO_JNI = 50;
	private ArrayList<String> m_pFriendsNameList;
	private ArrayList<String> m_pFriendsIDList;

	
	@Override
	public void onCompleted(List<GraphUser> users, Response response) 
	{
		m_pFriendsNameList = new ArrayList<String>();
		m_pFriendsIDList = new ArrayList<String>();
		
		// On error only AddFriendsToList(false, ...) is sent, with no Start or End calls.
		if (response.getError() != null)
		{
			FacebookManager.AddFriendsToList(false, null, null);
		}
		else
		{
			for(int i = 0; i < users.size(); i++)
			{
				GraphUser user = users.get(i);   
				m_pFriendsNameList.add(user.getName());
				m_pFriendsIDList.add(user.getId());
			}
			
			String[] names = m_pFriendsNameList.toArray(new String[0]);
			String[] ids = m_pFriendsIDList.toArray(new String[0]);
			//The list is sent in blocks of at most MAX_NUMBER_FRIENDS_TO_SEND_TO_JNI entries,
			//so first tell the native side how many to expect in total
			int nTotalCount = names.length;
			FacebookManager.StartSendingFriendsList(nTotalCount);
			
			int nProcessedFriends = 0;
			int nBlockIdx = 0;
			// With 120 friends the blocks are 50, 50 and 20. With 0 friends one empty block is
			// still sent before the loop stops, because the check comes after the send.
			while(true)
			{
				//Find out where the queue names of the next block begins
				int nBlockIdx_queueStart = nBlockIdx*MAX_NUMBER_FRIENDS_TO_SEND_TO_JNI;
				//How many in this block?
				int nBlockSize = Math.min(MAX_NUMBER_FRIENDS_TO_SEND_TO_JNI, nTotalCount-nBlockIdx*MAX_NUMBER_FRIENDS_TO_SEND_TO_JNI);
				//Create the block arrays
				String[] blockNames = new String[nBlockSize];
				String[] blockIds = new String[nBlockSize];
				//Populate the block arrays
				for(int i=0; i<nBlockSize; i++)
				{
					blockNames[i] = names[i + nBlockIdx_queueStart];
					blockIds[i] = ids[i + nBlockIdx_queueStart];
				}
				//send the block to the native side
				FacebookManager.AddFriendsToList(true, blockNames, blockIds);
				//Is this the last block? if so stop
				nProcessedFriends += nBlockSize;
				nBlockIdx++;
				if(nProcessedFriends>=nTotalCount)
				{
					break;
				}
			}
			FacebookManager.EndSendingFriendsList();
		}
	}
}
