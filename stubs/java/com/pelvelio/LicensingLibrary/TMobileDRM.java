package com.pelvelio.LicensingLibrary;

import com.zenlelor.drm.R;

/**
 * Stand-in for the T-Mobile licence server, which cannot be had here.
 * It shows the licence screen and always refuses.
 */
public class TMobileDRM extends BaseDRM
{
	@Override
	public void onCreate(DRMLicensing act)
	{
		super.onCreate(act);
		act.setContentView(R.layout.drmmenu);
		sendDontAllow();
	}

	@Override
	public void handleNoLicense()
	{
		licAct.finish();
	}
}
