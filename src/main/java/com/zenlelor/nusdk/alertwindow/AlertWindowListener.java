package com.zenlelor.nusdk.alertwindow;

/** Hears the alert window's in-game actions (iga://) and when an alert shows or hides. */
public interface AlertWindowListener
{
	void onInGameActionReceived(String inGameAction);

	/**
	 * True when an alert has just become visible, false when it has been hidden.
	 */
	void onAlertVisibilityChanged(boolean isAlertVisible);
}
