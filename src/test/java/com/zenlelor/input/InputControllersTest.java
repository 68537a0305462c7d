package com.zenlelor.input;

import static com.zenlelor.namcoworks.GameTestSupport.drawFrames;
import static com.zenlelor.namcoworks.GameTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bda.controller.Controller;
import com.zenlelor.controllers.NwControllerManager;
import com.zenlelor.namcoworks.main;
import com.zenlelor.namcoworks.mainGLSurfaceView;
import com.zenlelor.namcoworks.mainRenderer;
import com.zenlelor.namcoworks.GameTestSupport;
import com.zenlelor.nusdk.core.NuCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

import standin.natives.Engine;
import standin.natives.ShadowMainGLSurfaceView;

/** Controllers, from the game's start (main.onCreate sets them up) to what the engine is told. */
@RunWith(RobolectricTestRunner.class)
public class InputControllersTest
{
	private main game;

	@Before
	public void setUp()
	{
		// the library's controllers and the manager's last stick position are static, as in the game's one process
		NwInputControllerLib.nwInputControllers.clear();
		NwControllerManager.lastAxisX = 0;
		NwControllerManager.lastAxisY = 0;
		// the service kit's init tries once: no retry thread outlives the test
		NuCore.SetNuCoreRetryDelay(-1);
		game = launch().get();
		// The renderer is used after one frame. The cleared log then holds only each test's own
		// calls.
		drawFrames(game, 1);
		Engine.clear();
	}

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
		// inGame is static. Left true, it would change key handling in the next test.
		ShadowMainGLSurfaceView.inGame = false;
	}

	@Test
	public void mogaControllerStateAndItsDpadAndStickReachTheEngine()
	{
		mainRenderer renderer = game.mGLView.mRenderer;
		Controller moga = Controller.getInstance(game);
		moga.connect(Controller.ACTION_VERSION_MOGAPRO);
		assertEquals("[controllerStateChanged[1, 1, true]]", Engine.calls("controllerStateChanged").toString());
		assertTrue(renderer.isControllerConnected(1));
		// Only slot 1 reports connected. Slot 0 stays free.
		assertFalse(renderer.isControllerConnected(0));
		assertTrue(renderer.isAnyControllerConnected());
		// a Pro connected after the game's start has its own buttons too
		moga.key(KeyEvent.KEYCODE_BUTTON_L2, true);
		assertTrue(NwInputControllerLib.getStateOfController(NWIC_Type.NWIC_TYPE_MOGA, NWIC_Element.NWIC_BUTTON_6).isPressed);
		// A forced send repeats the same state even though nothing changed.
		renderer.forceSendControllerStateChanged();
		assertEquals("[controllerStateChanged[1, 1, true], controllerStateChanged[1, 1, true]]", Engine.calls("controllerStateChanged").toString());

		// in game: a D-pad press, then the stick pushed right past the threshold
		ShadowMainGLSurfaceView.inGame = true;
		moga.key(KeyEvent.KEYCODE_DPAD_UP, true);
		moga.key(KeyEvent.KEYCODE_DPAD_UP, false);
		moga.move(1.0f, 0.0f, 0.0f, 0.0f);
		// The expected calls are in the order they were received. The numbers are the engine's key
		// codes as the controller code maps them.
		assertEquals("[nativeKeyboardText[1062, 0, true], nativeKeyboardText[1063, 0, true], nativeKeyboardText[1063, 0, false]]",
				Engine.calls("nativeKeyboardText").toString());

		moga.disconnect();
		// Index 2 is the third state change, after the connect and the forced send.
		assertEquals("controllerStateChanged[0, 0, true]", Engine.calls("controllerStateChanged").get(2));
		assertFalse(renderer.isControllerConnected(1));
	}

	@Test
	public void hidGamepadHatStickAndKeysReachTheEngine()
	{
		ShadowMainGLSurfaceView.inGame = true;
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
		View view = game.mGLView;

		// Hat first, then stick: each move is one motion event from the same device.
		view.dispatchGenericMotionEvent(joystick(pad, -1.0f, 0.0f));
		view.dispatchGenericMotionEvent(joystick(pad, 0.0f, 0.95f));
		// a D-pad key counts only with the stick centred again; the view itself sends no D-pad in game
		view.dispatchGenericMotionEvent(joystick(pad, 0.0f, 0.0f));
		view.dispatchKeyEvent(gamepadKey(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));

		assertEquals("[nativeKeyboardText[1061, 0, true], nativeKeyboardText[1063, 0, true], nativeKeyboardText[1063, 0, false],"
				+ " nativeKeyboardText[1064, 0, true]]", Engine.calls("nativeKeyboardText").toString());
	}

	@Test
	public void hidStartReleaseWithoutADelegateStillReachesTheView()
	{
		ShadowMainGLSurfaceView.inGame = true;
		NwInputControllerLib.removeInputController(NWIC_Type.NWIC_TYPE_HID);
		// HID is re-added with a null delegate. The Start release must still reach the view and
		// arrive as the engine's back key up.
		NwInputControllerLib.addInputController(NWIC_Type.NWIC_TYPE_HID, game.mGLView, null);
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");

		game.mGLView.dispatchKeyEvent(gamepadKey(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
		assertEquals("[nativeKeyboardText[" + mainGLSurfaceView.FMKKeyCodes.KEYCODE_BACK + ", 0, false]]", Engine.calls("nativeKeyboardText").toString());
	}

	/** A key from the gamepad device. */
	private static KeyEvent gamepadKey(InputDevice device, int action, int keyCode)
	{
		long t = SystemClock.uptimeMillis();
		// The device id and SOURCE_GAMEPAD mark this as a gamepad key. The device is also set on
		// the shadow so that getDevice returns it.
		KeyEvent e = new KeyEvent(t, t, action, keyCode, 0, 0, device.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
		((ShadowInputEvent) Shadow.extract(e)).setDevice(device);
		return e;
	}

	/** A joystick move from the device: hat X and stick X as given, the rest centred. */
	private static MotionEvent joystick(InputDevice device, float hatX, float x)
	{
		// One pointer with id 0. The properties and coords arrays must both match the pointer
		// count of 1.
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
