package com.zenlelor.nusdk.livetuning;

/** What a live tuning run tells the game (in invisible mode the game shows it itself). */
public interface LiveTuningUpdateListener
{
	void onSuccess();

	void onFailed(boolean quitApp);

	void onStart();

	void onUpdateFound();

	void onStateChange(BusyStateActivity.eNLTStates state);

	void onProgressChange(long progress);

	void requestDownloadLocation();

	void launchRemoveUSBDialog();

	void onSDCardRemoved();

	void notifyNoMemory(long bytesNeeded);
}
