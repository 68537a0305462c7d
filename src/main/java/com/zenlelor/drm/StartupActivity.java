/*
 * Decides what the app starts at launch. When no other activity of this app is already in its
 * task, it loads DRMModule.Settings and converts the drm.type setting into DRMModule.type. It then
 * starts DRMModule or, for NONE, the game activity named in the manifest meta-data, and it
 * finishes itself whether or not anything was started.
 */
package com.zenlelor.drm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class StartupActivity extends Activity
{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("StartupActivity","oncreate()");
        
        // Skipped when the app's task already holds other activities; a relaunch then only closes
        // this activity.
        if(needStartApp())
        {
	        DRMModule.settings = new DRMModule.Settings(this);
	        Log.i(getClass().getSimpleName(), "settings=" + DRMModule.settings);
	        try
	        {
	            Log.w(getClass().getSimpleName(), "Setting DRMModule.type=" + DRMModule.settings().get(DRMModule.Settings.ID.DRM_TYPE));
	            // valueOf is case-sensitive and throws when the setting is missing or names no
	            // constant, e.g. "google" or an absent key; the catch turns either case into NONE.
	            DRMModule.type = DRMModule.Type.valueOf(DRMModule.settings.get(DRMModule.Settings.ID.DRM_TYPE));
	        }
	        catch (Exception e)
	        {
	            Log.w(getClass().getSimpleName(), "type of the drm not correctly set in res/xml/settings.xml -> assume (DRMModule.type == DRMModule.type.NONE)");
	            DRMModule.type = DRMModule.Type.NONE;
	        }
	        if (DRMModule.type != DRMModule.Type.NONE)
	        {
	            Intent intent = new Intent(this, DRMModule.class);
	            startActivity(intent);
	        }
	        else // DRMModule.type == NONE
	        {
	            Intent intent = new Intent(this, getGameActivity());
	            startActivity(intent);
	        }
        }
        
        finish();
    }
       
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(null);
    }

    private boolean needStartApp()
    {
        boolean startApp=true;
		// Scans up to 1024 running tasks, and the first one whose base activity belongs to this
		// package decides. That task must hold exactly one activity for a start; a task with 3
		// activities gives false, and no matching task gives true.
		List<ActivityManager.RunningTaskInfo> taskLists = ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1024);
        if(!taskLists.isEmpty())
        {   	
        	final String ourAppPackageName = getPackageName();
            for(int i = 0, size = taskLists.size(); i < size; ++i)
            {
            	ActivityManager.RunningTaskInfo taskInfo = taskLists.get(i); 
                    	
            	final String packageName = taskInfo.baseActivity.getPackageName();
            	if(ourAppPackageName.equals(packageName))
            	{
            		if (taskInfo.numActivities == 1)
                    {
                        startApp = true;
                    }
                    else
                    {
                        startApp = false;
                    }
                    break;
            	}
            }                      	
        }
        return startApp;
    }
    
    /**
     * Same lookup as in DRMModule: the class named by APP_ACTIVITY meta-data, or null when it
     * cannot be resolved.
     */
    private Class<?> getGameActivity()
    {
    	Class<?> gameActivity = null;
    	try
    	{
	    	String mainActivityClassName = null;
			mainActivityClassName = this.getPackageManager().getActivityInfo(this.getComponentName(),PackageManager.GET_META_DATA).metaData.getString("APP_ACTIVITY");
		    if(mainActivityClassName != null)
		    {
		    	gameActivity = Class.forName(mainActivityClassName);
		    }
    	}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
    	return gameActivity;
    }
}
