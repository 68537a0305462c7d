/*
 * Routes a dialog click by its button constant to one of three abstract handlers that subclasses
 * supply.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.DialogInterface;

/** Hands the buttons of a modal alert to one method each. */
public abstract class ModalAlertClickHandler implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				onModalPositive(dialog);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onModalNegative(dialog);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				onModalNeutral(dialog);
				break;
			// A list item index or any other which value calls no handler.
			default:
				break;
		}
	}

	public abstract void onModalPositive(DialogInterface dialog);

	public abstract void onModalNegative(DialogInterface dialog);

	public abstract void onModalNeutral(DialogInterface dialog);
}
