package com.bda.controller;

/** Stand-in for a MOGA controller motion event (MOGA SDK); axis ids as android.view.MotionEvent's. */
public final class MotionEvent
{
	public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
	public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;
	public static final int AXIS_Z = android.view.MotionEvent.AXIS_Z;
	public static final int AXIS_RZ = android.view.MotionEvent.AXIS_RZ;

	private final Controller source;

	MotionEvent(Controller source)
	{
		this.source = source;
	}

	public float getAxisValue(int axis)
	{
		// Live controller values, not the SDK's per-event snapshot.
		return source.getAxisValue(axis);
	}
}
