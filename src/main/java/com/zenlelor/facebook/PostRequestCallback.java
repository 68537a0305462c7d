/*
 * Turns a feed dialog result into one native report: DialogFailed for an error with a message,
 * DialogCompleted(false) for an error without one or when no post_id comes back, and
 * DialogCompleted(true) when a post_id is returned.
 */
package com.zenlelor.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

public class PostRequestCallback
		implements WebDialog.OnCompleteListener 
	{
	@Override
	public void onComplete(Bundle values, FacebookException error) 
	{
		if (error != null) 
		{
			if(error.getMessage() != null)
			{
				FacebookManager.DialogFailed(error.getMessage());
			}
			else
			{
				FacebookManager.DialogCompleted(false);
			}
		} 
		else
		{
			final String postId = values.getString("post_id");
			if(postId == null)
			{
				FacebookManager.DialogCompleted(false);
			}
			else
			{
				FacebookManager.DialogCompleted(true);
			}

		}
	}
}
