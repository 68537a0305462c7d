package com.pelvelio.LicensingLibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenlelor.drm.DRMModule;
import com.zenlelor.drm.R;

import java.util.Timer;
import java.util.TimerTask;

/** Buy screen that opens the store page after a short delay */
public class BuyScreen extends Activity
{
	public Bundle mGameBundle;
	private TimerTask mTask;
	private Timer mTimer;
	public static boolean finishOnResume = false;
	
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.buyscreen);
		
		// After 5 s, opens the buy URL from settings and closes this screen.
		mTask = new TimerTask()
		{
			public void run() 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DRMModule.settings().get(DRMModule.Settings.ID.GOOGLE_BUY_URL))));
				finish();
			}
		};
		mTimer = new Timer();
		try
		{
			mTimer.schedule(mTask,5000);
		}
		catch(Exception e)
		{
		}
	}
	
	public void onResume()
	{
		super.onResume();
		// Replaces the pending timer so only one open is scheduled. A cancelled Timer cannot
		// schedule again, so a new one is created.
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		
		mTask = new TimerTask()
		{
			public void run() 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DRMModule.settings().get(DRMModule.Settings.ID.GOOGLE_BUY_URL))));
				finish();
			}
		};
		mTimer = new Timer();
		try
		{
			mTimer.schedule(mTask,5000);
		}
		catch(Exception e)
		{
		}
	}
	
	public void onPause()
	{
		super.onPause();
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		// Leaving the screen cancels the pending open and closes it; it is not resumed later.
		finish();
	}
	
	/* EVENT HANDLING ROUTINES */
	/**
	 * Capture key presses; the back key closes the screen.
	 * 
	 * @param keyCode
	 *            -- The key code
	 * @param event
	 *            -- The KeyEvent
	 * @return Always returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				this.finish();
				break;
			}
		}
		// Every key is consumed, not only back.
		return true;
	}

	/**
	 * Consumes all touch events.
	 * 
	 * @param event
	 *            -- The MotionEvent
	 * @return Always returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		// Returning true consumes every touch, whatever the superclass returned.
		return true;
	}

	// **** THE 'ON' EVENT LISTENERS *****//

	@Override
	public void onStart()
	{
		super.onStart();
	}

	

	@Override
	public void onStop()
	{
		super.onStop();
		if(mTimer != null)
		{
			mTimer.cancel();
		}
	}

	// ****END OF 'ON' EVENT LISTENERS *****//
};
