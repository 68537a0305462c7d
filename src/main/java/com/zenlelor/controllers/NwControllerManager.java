/*
 * Bridges the controller input library to the game. onCreate initialises the library and, when
 * controllers are enabled in the build config, registers one delegate for both MOGA and HID
 * controllers against the GL view. The library then calls the delegate, which turns connection
 * changes into state events on the main activity, and d-pad presses and stick motion into key and
 * joystick events on the GL view. Axis callbacks store the latest stick position in shared static
 * fields, and button callbacks read them to decide whether a d-pad press is forwarded. The
 * lifecycle methods pass the activity's matching callbacks on to the library.
 */
package com.zenlelor.controllers;

import com.zenlelor.input.ElementState;
import com.zenlelor.input.NWIC_Element;
import com.zenlelor.input.NWIC_Type;
import com.zenlelor.input.NwInputControllerConstants;
import com.zenlelor.input.NwInputControllerDelegate;
import com.zenlelor.input.NwInputControllerLib;
import com.zenlelor.namcoworks.BuildConfig;
import com.zenlelor.namcoworks.main;
import com.zenlelor.namcoworks.mainGLSurfaceView.FMKKeyCodes;

/**
 * Manages wrapped player native connections and events from controllers.
 *
 */
public class NwControllerManager {

    /**
     * Only read in axisChanged: when true, right-thumbstick motion also reaches the joystick on
     * the gamestick market.
     */
    private static final boolean m_bDebugMode = false;
	/**
	 * Last axis position seen by axisChanged; it is reset to 0 for right-thumbstick events, so a
	 * nonzero pair means the other stick is deflected, and buttonChanged then drops d-pad presses.
	 */
	public static float lastAxisX = 0;
	public static float lastAxisY = 0;

	//
	// Controller callback interface
	//
	private static NwInputControllerDelegate m_ControllerDelegate = new NwInputControllerDelegate() {
		@Override
		public void togglePauseResume(ElementState element) {
		}

		@Override
		public void controllerConnected() {
			// Each reporting callback returns at once when controllers are disabled in the build
			// config, so no events reach the game.
			if (!BuildConfig.m_bEnableController)
				return;
			
			// Log here resolves to the nested class at the bottom of this file, whose d method
			// prints nothing.
			Log.d("NwControllerManager",
					"CONTROLLER_STATE_CONNECTED: controlType = " + NwInputControllerLib.getMogaControllerType());

			// Slot 0 is checked before slot 1, so only the first connected slot is reported; with
			// neither connected the event goes out with index -1 and false.
			if (NwControllerManager.isControllerConnected(0)) {
				main.instance.onStateEvent(0, NwInputControllerConstants.CONTROLLER_STATE_CONNECTED, true);
			} else if (NwControllerManager.isControllerConnected(1)) {
				main.instance.onStateEvent(1, NwInputControllerConstants.CONTROLLER_STATE_CONNECTED, true);
			} else {
				main.instance.onStateEvent(-1, NwInputControllerConstants.CONTROLLER_STATE_CONNECTED, false);
			}
		}

		@Override
		public void controllerDisconnected() {
			if (!BuildConfig.m_bEnableController)
				return;
			
			Log.d("NwControllerManager", "CONTROLLER_STATE_DISCONNECTED");
			// The slot is chosen from the controller type the library reports, not from the
			// per-slot connection query that controllerConnected uses; any type other than 0 or 1
			// gives index -1 and false.
			if (NwInputControllerLib.getMogaControllerType() == 0) {
				main.instance.onStateEvent(0, NwInputControllerConstants.CONTROLLER_STATE_DISCONNECTED, true);
			} else if (NwInputControllerLib.getMogaControllerType() == 1) {
				main.instance.onStateEvent(1, NwInputControllerConstants.CONTROLLER_STATE_DISCONNECTED, true);
			} else {
				main.instance.onStateEvent(-1, NwInputControllerConstants.CONTROLLER_STATE_DISCONNECTED, false);
			}
		}

		@Override
		public void controllerLowPower() {
			if (!BuildConfig.m_bEnableController)
				return;
			
			Log.d("NwControllerManager", "CONTROLLER_STATE_POWER_LOW");
			// With neither slot connected, no low-power event is sent.
			if (NwControllerManager.isControllerConnected(0)) {
				main.instance.onStateEvent(0, NwInputControllerConstants.CONTROLLER_STATE_POWER_LOW, true);
			} else if (NwControllerManager.isControllerConnected(1)) {
				main.instance.onStateEvent(1, NwInputControllerConstants.CONTROLLER_STATE_POWER_LOW, true);
			}
		}

		@Override
		public void buttonChanged(ElementState element) {
            if (!BuildConfig.m_bEnableController)
                return;
            
			Log.d("NwControllerManager",
					"buttonChanged: key = " + element.element + " isPressed: " + element.isPressed);
            // Key codes of the game framework, not Android KeyEvent codes
            int dirkeyCode = 0;
            // Only the four d-pad directions map to a framework key code; any other element leaves
            // dirkeyCode at 0.
            switch (element.element) {
                case NWIC_DPAD_UP:
                    dirkeyCode = FMKKeyCodes.KEYCODE_UP;
                    break;
                case NWIC_DPAD_DOWN:
                    dirkeyCode = FMKKeyCodes.KEYCODE_DOWN;
                    break;
                case NWIC_DPAD_LEFT:
                    dirkeyCode = FMKKeyCodes.KEYCODE_LEFT;
                    break;
                case NWIC_DPAD_RIGHT:
                    dirkeyCode = FMKKeyCodes.KEYCODE_RIGHT;
                    break;
            }

            Log.d("NwControllerManager", "buttonChanged: lastAxisX = " + lastAxisX
            		+ " lastAxisY = " + lastAxisY);
            
            // A press is forwarded only while lastAxisX and lastAxisY are both 0 and the game
            // reports being in game; releases are never forwarded. Example: after a left-stick
            // event at (0.3, 0), d-pad presses are dropped until a later axis event brings both
            // values back to 0.
            if (lastAxisX == 0 && lastAxisY == 0 && element.isPressed && main.instance.mGLView.PMInGame()) {
                main.instance.mGLView.safeKeyEvent(dirkeyCode, 0, true);
            }
		}

		@Override
		public void axisChanged(ElementState element) {
            if (!BuildConfig.m_bEnableController)
                return;
            
			Log.d("NwControllerManager", "axisChanged: " + element.element + " isPressed: "
					+ element.isPressed + " axisX = " + element.axisX + " axisY = " + element.axisY);

			// Stored before any filtering below, so every axis event updates the position, even
			// one that never reaches the joystick.
			lastAxisX = element.axisX;
			lastAxisY = element.axisY;
			
            // Right-thumbstick motion clears the stored position, so it never blocks d-pad presses
            // in buttonChanged.
            if (element.element == NWIC_Element.NWIC_RIGHT_THUMBSTICK_AXIS) {
                lastAxisX = 0;
                lastAxisY = 0;
            }

			if (IsSpecificGamestickController()) {
				// On the gamestick market only near-full deflection is forwarded: (0.5, 0.95)
				// passes because |axisY| > 0.9, while (0.8, 0.8) is dropped.
				if (Math.abs(element.axisX) > 0.9f || Math.abs(element.axisY) > 0.9f) {
					Log.d("NwControllerManager", "SET AXIS");
					// Right-thumbstick motion is dropped here unless debug mode is on.
					if ((element.element == NWIC_Element.NWIC_RIGHT_THUMBSTICK_AXIS) && !m_bDebugMode)
						return;
					main.instance.mGLView.onJoystickEvent(0, element.axisX, element.axisY);
				}
			} else {
				// Other markets forward every axis event to joystick 0 with no threshold, the
				// right thumbstick included.
				main.instance.mGLView.onJoystickEvent(0, element.axisX, element.axisY);
			}
		}
	};

	public static void onCreate() {
		// The library is initialised before any controller is added and regardless of the build
		// flag; controllers are registered only when enabled.
		NwInputControllerLib.onCreate(main.instance);
		if (BuildConfig.m_bEnableController) {
			// Both controller kinds share the one delegate and deliver their events through the GL
			// view.
			NwInputControllerLib.addInputController(NWIC_Type.NWIC_TYPE_MOGA, main.instance.mGLView, m_ControllerDelegate);
			NwInputControllerLib.addInputController(NWIC_Type.NWIC_TYPE_HID, main.instance.mGLView, m_ControllerDelegate);
	
			NwInputControllerLib.setDpadGeneratesKeyEventOnMotionEvent(true);
		}
	}

	public static void onPause() {
		NwInputControllerLib.onPause();
	}

	public static void onResume() {
		NwInputControllerLib.onResume();
	}

	public static void onDestroy() {
		NwInputControllerLib.onDestroy();
	}

	/**
	 * Only slots 0 and 1 are recognised; any other value, or controllers disabled, gives false. A
	 * library result of -1 for a slot means it is not connected.
	 */
	public static boolean isControllerConnected(int controllerType) {
		switch (controllerType) {
		case 0:
		case 1:
			if (BuildConfig.m_bEnableController &&
			    NwInputControllerLib.getMogaControllerConnected(controllerType) != -1)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Checks only whether a MOGA input controller is installed in the library, not any particular
	 * slot.
	 */
	public static boolean isAnyControllerConnected() {
        if (BuildConfig.m_bEnableController &&
    		NwInputControllerLib.getInstalledInputController(NWIC_Type.NWIC_TYPE_MOGA) != null)
            return true;

        return false;
	}
	
	/**
	 * Re-sends the current connection state to the controller callback.
	 */
	public static void forceSendControllerStateChanged() {
		if (!BuildConfig.m_bEnableController)
			return;
		
		// Calls the delegate directly, so the game receives the same events a real connect or
		// disconnect callback would produce.
		if (isAnyControllerConnected()) {
			m_ControllerDelegate.controllerConnected();
		} else {
			m_ControllerDelegate.controllerDisconnected();
		}
	}

	/**
	 * Check if specific market/version is set that requires unique controller handling.
	 */
	public static boolean IsSpecificGamestickController() {

		// Only MARKET_TYPE_GAMESTICK returns true; every other market type falls through to false.
		switch (BuildConfig.m_MarketType)
		{
		case MARKET_TYPE_GAMESTICK:
			return true;
		}
		return false;
	}

    /**
     * Used in place of android.util.Log in this file. d and w discard their messages, and e prints
     * only non-null messages with the tag prefixed; e.g. e("Tag", "x") logs "Tag/ x" under tag
     * "Tag".
     */
    public static class Log {
        public static void d(String debugTag, String message) {
            //don't print Debug Message.
        }

        public static void e(String debugTag, String message) {
            if (message != null) {
                android.util.Log.e(debugTag, debugTag + "/ " + message);
            }
        }

        public static void w(String debugTag, String message) {
            // don't print Warning Message.
        }

    }

}
