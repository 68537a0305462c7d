package com.zenlelor.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bda.controller.Controller;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

/** Controllers' input through the input controllers library to its delegate. */
@RunWith(RobolectricTestRunner.class)
public class InputControllersTest
{
	private final List<String> seen = new ArrayList<String>();
	private Activity activity;
	private View view;

	private final NwInputControllerDelegate delegate = new NwInputControllerDelegate()
	{
		public void buttonChanged(ElementState s)
		{
			seen.add(s.element + (s.isPressed ? " down" : " up"));
		}

		public void axisChanged(ElementState s)
		{
			seen.add(s.element + " " + s.axisX + "," + s.axisY);
		}

		public void togglePauseResume(ElementState s)
		{
			seen.add("pause");
		}

		public void controllerDisconnected()
		{
			seen.add("disconnected");
		}

		public void controllerConnected()
		{
			seen.add("connected");
		}

		public void controllerLowPower()
		{
			seen.add("low power");
		}
	};

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new View(activity);
		NwInputControllerLib.onCreate(activity);
		NwInputControllerLib.setDpadGeneratesKeyEventOnMotionEvent(true);
	}

	@After
	public void tearDown()
	{
		NwInputControllerLib.onDestroy();
		NwInputControllerLib.nwInputControllers.clear();
	}

	@Test
	public void mogaControllerConnectsAndSendsButtonsAndSticks()
	{
		NwInputControllerLib.addInputController(NWIC_Type.NWIC_TYPE_MOGA, view, delegate);
		assertEquals(-1, NwInputControllerLib.getMogaControllerConnected(Controller.ACTION_VERSION_MOGAPRO));

		Controller moga = Controller.getInstance(activity);
		moga.connect(Controller.ACTION_VERSION_MOGAPRO);
		moga.key(KeyEvent.KEYCODE_BUTTON_A, true);
		moga.key(KeyEvent.KEYCODE_BUTTON_START, true);
		moga.key(KeyEvent.KEYCODE_BUTTON_START, false);
		moga.move(1.0f, 0.0f, 0.0f, -0.5f);
		assertEquals(1, NwInputControllerLib.getMogaControllerConnected(Controller.ACTION_VERSION_MOGAPRO));
		assertTrue(NwInputControllerLib.getStateOfController(NWIC_Type.NWIC_TYPE_MOGA, NWIC_Element.NWIC_BUTTON_0).isPressed);
		moga.disconnect();

		assertEquals("[connected, NWIC_BUTTON_0 down, NWIC_PAUSE down, pause, NWIC_LEFT_THUMBSTICK_AXIS 1.0,0.0,"
				+ " NWIC_RIGHT_THUMBSTICK_AXIS 0.0,-0.5, disconnected]", seen.toString());
	}

	@Test
	public void hidGamepadHatStickAndKeys()
	{
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
		NwInputControllerLib.addInputController(NWIC_Type.NWIC_TYPE_HID, view, delegate);

		view.dispatchGenericMotionEvent(joystick(pad, -1.0f, 0.0f));
		view.dispatchGenericMotionEvent(joystick(pad, 0.0f, 0.75f));
		long t = SystemClock.uptimeMillis();
		KeyEvent b = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, pad.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
		((ShadowInputEvent) Shadow.extract(b)).setDevice(pad);
		view.dispatchKeyEvent(b);

		assertEquals("[NWIC_DPAD_LEFT down, NWIC_DPAD_LEFT up, NWIC_LEFT_THUMBSTICK_AXIS 0.75,0.0, NWIC_BUTTON_1 down]", seen.toString());
		assertTrue(NwInputControllerLib.getStateOfController(NWIC_Type.NWIC_TYPE_HID, NWIC_Element.NWIC_BUTTON_1).isPressed);
		assertEquals(0.75f, NwInputControllerLib.getStateOfController(NWIC_Type.NWIC_TYPE_HID, NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS).axisX, 0.0f);
	}

	/** A joystick move from the device: hat X and stick X as given, the rest centred. */
	private static MotionEvent joystick(InputDevice device, float hatX, float x)
	{
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].id = 0;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1.0f, 1.0f, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
		((ShadowInputEvent) Shadow.extract(e)).setDevice(device);
		return e;
	}
}
