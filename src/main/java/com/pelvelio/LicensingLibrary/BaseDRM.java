/*
 * Base strategy that DRMLicensing drives. onCreate stores the host activity, and the send* methods
 * forward results to it. displayResult, handleNoLicense and forceExit do nothing here, and
 * subclasses override them.
 */
package com.pelvelio.LicensingLibrary;

import android.util.Log;

@SuppressWarnings("unused")

public class BaseDRM 
{
	DRMLicensing licAct = null;
	
	//***ACTUAL LICENSING ROUTINES***//
	public void onCreate(DRMLicensing act)
	{
		licAct = act;
	}
	
	public void sendAllow(int res)
	{
		// 0 or 1 allows and -1 denies; any other value is ignored.
		if ((res == 0 || res == 1))
		{
			licAct.allowApp();
		}
		else if (res == -1)
		{
			licAct.dontAllowApp();
		}
	}
	
	public void sendDontAllow()
	{
		licAct.dontAllowApp();
	}
	public void sendError(String error)
	{
		licAct.error(error);
	}
	
	public void sendNoConnection()
	{
		licAct.noConnection();
	}
	
	public void displayResult(String result)
	{
		
	}
	
	public void handleNoLicense()
	{
		
	}
	
	public void forceExit()
	{
		
	}
	
	public static void DPRINT(String str)
	{       
        Log.d("DEBUG", str); 
    }
}
