package com.bda.controller;

import android.content.Context;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the MOGA controller SDK. There is no controller hardware here: the controller
 * reads as disconnected, every key up and every axis 0, until a test's own call plays the
 * hardware's part (connect, key, move, lowPower, disconnect). Those events reach the listener
 * as the SDK would send them: on the given Handler, or at once when it is null.
 */
public final class Controller
{
	public static final int STATE_CONNECTION = 1;
	public static final int STATE_POWER_LOW = 2;
	public static final int STATE_CURRENT_PRODUCT_VERSION = 4;

	public static final int ACTION_DISCONNECTED = 0;
	public static final int ACTION_CONNECTED = 1;
	public static final int ACTION_VERSION_MOGA = 0;
	public static final int ACTION_VERSION_MOGAPRO = 1;

	private static Controller instance;

	private ControllerListener listener;
	private Handler handler;
	private boolean initialised;
	private int connection = ACTION_DISCONNECTED;
	private int version = ACTION_VERSION_MOGA;
	private final Set<Integer> pressed = new HashSet<Integer>();
	private final float[] axes = new float[4];

	private Controller()
	{
	}

	public static synchronized Controller getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new Controller();
		}
		return instance;
	}

	/**
	 * Always succeeds here; the SDK's init can fail to bind the MOGA service.
	 */
	public boolean init()
	{
		initialised = true;
		return true;
	}

	public void setListener(ControllerListener controllerListener, Handler listenerHandler)
	{
		listener = controllerListener;
		handler = listenerHandler;
	}

	public synchronized int getState(int state)
	{
		switch (state)
		{
		case STATE_CONNECTION:
			return connection;
		case STATE_CURRENT_PRODUCT_VERSION:
			return connection == ACTION_CONNECTED ? version : 0;
		default:
			return 0;
		}
	}

	public synchronized int getKeyCode(int keyCode)
	{
		return pressed.contains(keyCode) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
	}

	public synchronized float getAxisValue(int axis)
	{
		int i = axisIndex(axis);
		return i < 0 ? 0.0f : axes[i];
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void exit()
	{
		initialised = false;
		listener = null;
	}

	// The controller hardware's side, played by a test.

	/** A controller of this product version (ACTION_VERSION_MOGA or _MOGAPRO) connects. */
	public void connect(int productVersion)
	{
		synchronized (this)
		{
			version = productVersion;
			connection = ACTION_CONNECTED;
		}
		send(new StateEvent(STATE_CURRENT_PRODUCT_VERSION, productVersion));
		send(new StateEvent(STATE_CONNECTION, ACTION_CONNECTED));
	}

	public void disconnect()
	{
		synchronized (this)
		{
			connection = ACTION_DISCONNECTED;
			pressed.clear();
			for (int i = 0; i < axes.length; i++)
			{
				axes[i] = 0.0f;
			}
		}
		send(new StateEvent(STATE_CONNECTION, ACTION_DISCONNECTED));
	}

	public void lowPower()
	{
		send(new StateEvent(STATE_POWER_LOW, 1));
	}

	/** A key goes down or up (codes as android.view.KeyEvent's). */
	public void key(int keyCode, boolean down)
	{
		synchronized (this)
		{
			if (connection != ACTION_CONNECTED)
			{
				return;
			}
			if (down)
			{
				pressed.add(keyCode);
			}
			else
			{
				pressed.remove(keyCode);
			}
		}
		send(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
	}

	/** The sticks move: left x, y and right z, rz, each from -1 to 1. */
	public void move(float x, float y, float z, float rz)
	{
		synchronized (this)
		{
			if (connection != ACTION_CONNECTED)
			{
				return;
			}
			axes[0] = x;
			axes[1] = y;
			axes[2] = z;
			axes[3] = rz;
		}
		send(new MotionEvent(this));
	}

	private static int axisIndex(int axis)
	{
		switch (axis)
		{
		case MotionEvent.AXIS_X:
			return 0;
		case MotionEvent.AXIS_Y:
			return 1;
		case MotionEvent.AXIS_Z:
			return 2;
		case MotionEvent.AXIS_RZ:
			return 3;
		default:
			return -1;
		}
	}

	private void send(final Object event)
	{
		final ControllerListener l = listener;
		if (l == null || !initialised)
		{
			return;
		}
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (event instanceof KeyEvent)
				{
					l.onKeyEvent((KeyEvent) event);
				}
				else if (event instanceof MotionEvent)
				{
					l.onMotionEvent((MotionEvent) event);
				}
				else
				{
					l.onStateEvent((StateEvent) event);
				}
			}
		};
		if (handler != null)
		{
			handler.post(r);
		}
		else
		{
			r.run();
		}
	}
}
