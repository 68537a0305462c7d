package com.pelvelio.LicensingLibrary;

import com.zenlelor.drm.R;

/**
 * Stand-in for the V CAST Apps client's licence check, which cannot be had here.
 * It shows the licence screen and always refuses.
 */
public class VZWLicense extends BaseDRM
{
	@Override
	public void onCreate(DRMLicensing act)
	{
		super.onCreate(act);
		act.setContentView(R.layout.vcastdrm);
		sendDontAllow();
	}

	@Override
	public void handleNoLicense()
	{
		licAct.finish();
	}
}
