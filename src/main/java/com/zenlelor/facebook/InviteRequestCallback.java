/*
 * Ends an app-requests dialog by showing a toast, telling native code how the dialog ended, and
 * reporting the recipient IDs. On error it reports failure with a null list; on success it reports
 * the recipients first, then success or cancel depending on whether a request ID came back.
 */
package com.zenlelor.facebook;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

public class InviteRequestCallback
		implements WebDialog.OnCompleteListener 
	{			
	@Override
	public void onComplete(Bundle values, FacebookException error) {
		if (error != null) {
			if (error instanceof FacebookOperationCanceledException) {
				Toast.makeText(FacebookManager.m_pMainInstance
						.getApplicationContext(), "Request cancelled",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FacebookManager.m_pMainInstance
						.getApplicationContext(), "Network Error",
						Toast.LENGTH_SHORT).show();
			}
			// An error with a message goes to DialogFailed; one without a message falls back to
			// DialogCompleted(false).
			if(error.getMessage() != null)
			{
				FacebookManager.DialogFailed(error.getMessage());
			}
			else
			{
				FacebookManager.DialogCompleted(false);
			}

			FacebookManager.SendInvitesFinished(false, null);
		} 
		else 
		{
			//Get a list of the user IDs that requests have been sent to
			List<String> usersSentTo = new ArrayList<String>();
			// Recipients come back as keys to[0], to[1] and so on; the loop stops at the first
			// missing index, so with to[0] and to[1] present it collects two IDs, and with none it
			// sends an empty array.
			for(int i=0; values.getString("to["+i+"]") != null; i++)
			{
				usersSentTo.add(values.getString("to["+i+"]"));
			}
			//Send this list to the callback (convert array list to array).
			FacebookManager.SendInvitesFinished(true, usersSentTo.toArray(new String[usersSentTo.size()]));
			
			final String requestId = values.getString("request");
			// A result with no error but no request ID is treated as cancelled.
			if (requestId != null)
			{
				Toast.makeText(FacebookManager.m_pMainInstance.getApplicationContext(),
					"Request sent", Toast.LENGTH_SHORT).show();
				FacebookManager.DialogCompleted(true);
			} 
			else 
			{
				Toast.makeText(FacebookManager.m_pMainInstance.getApplicationContext(),
					"Request cancelled", Toast.LENGTH_SHORT).show();
				FacebookManager.DialogCompleted(false);
			}
		}
	}
}
