package org.fmod;

import android.util.Log;

/**
 * Stand-in for FMOD's Java audio device, which feeds the sound library libfmodex's mixed output
 * to an AudioTrack. With no sound library here it only keeps its running state.
 */
public class FMODAudioDevice
{
	private boolean running;

	public synchronized void start()
	{
		running = true;
		Log.d("FMODAudioDevice", "start");
	}

	public synchronized void stop()
	{
		running = false;
		Log.d("FMODAudioDevice", "stop");
	}
}
