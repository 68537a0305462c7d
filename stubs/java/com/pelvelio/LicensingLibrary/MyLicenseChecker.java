package com.pelvelio.LicensingLibrary;

import android.content.Intent;

import com.zenlelor.drm.R;

/**
 * Stand-in for Google Play licensing (the Play Store's licensing service), which cannot be had
 * here. It shows the licence screen and always refuses; the refusal opens the buy screen.
 */
public class MyLicenseChecker extends BaseDRM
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
		licAct.startActivity(new Intent(licAct, BuyScreen.class));
		licAct.finish();
	}
}
