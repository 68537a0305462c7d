package com.bda.controller;

/** Stand-in for a MOGA controller state event (MOGA SDK): which state changed and its new value. */
public final class StateEvent
{
	public static final int STATE_CONNECTION = Controller.STATE_CONNECTION;
	public static final int STATE_POWER_LOW = Controller.STATE_POWER_LOW;
	public static final int STATE_CURRENT_PRODUCT_VERSION = Controller.STATE_CURRENT_PRODUCT_VERSION;

	public static final int ACTION_DISCONNECTED = Controller.ACTION_DISCONNECTED;
	public static final int ACTION_CONNECTED = Controller.ACTION_CONNECTED;

	private final int state;
	private final int action;

	StateEvent(int state, int action)
	{
		this.state = state;
		this.action = action;
	}

	public int getState()
	{
		return state;
	}

	public int getAction()
	{
		return action;
	}
}
