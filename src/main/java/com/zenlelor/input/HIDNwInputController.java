/*
 * Turns Android gamepad and joystick events delivered to a view into element-level callbacks on
 * the delegate. The constructor registers the instance as the view's generic-motion and key
 * listener and fills the element-to-key-code map. onGenericMotion handles the sticks and, when
 * dpadGeneratesKeyEventOnMotionEvent is set, translates hat axes into d-pad presses, while onKey
 * handles buttons. Both listeners feed a per-device HIDInputDeviceState held in a static table
 * shared by all instances, and getElementState later polls that same state for the device seen
 * last. The last-reported stick values and d-pad flags live in the instance so that only changes
 * are sent.
 */
package com.zenlelor.input;

import android.app.Activity;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

class HIDNwInputController extends NwInputController implements View.OnGenericMotionListener, View.OnKeyListener
{
    /**
     * Device of the most recent accepted event; it is swapped whenever an event arrives from
     * another device id, and getElementState polls it.
     */
    private InputDevice               controller       = null;
    /**
     * Last stick values sent to the delegate; a new axisChanged goes out only when a pair differs
     * from these.
     */
    private float                     axisX            = 0.0f;
    private float                     axisY            = 0.0f;
    private float                     axisZ            = 0.0f;
    private float                     axisRZ           = 0.0f;
    /**
     * Set when a hat press is reported so that a later centered hat can send the matching release.
     */
    private boolean                   dpad_up_pressed    = false;
    private boolean                   dpad_down_pressed  = false;
    private boolean                   dpad_left_pressed  = false;
    private boolean                   dpad_right_pressed = false;

    /**
     * Keyed by InputDevice id and static, so every instance and every view shares the same
     * per-device state; entries are only ever added.
     */
    private static SparseArray<HIDInputDeviceState> mInputDeviceStates = new SparseArray<HIDInputDeviceState>();

    /**
     * Returns the cached state for the device, creating and storing it the first time the id is
     * seen; a null device gives null.
     */
    private static HIDInputDeviceState getInputDeviceState(InputDevice device) {
      if (device == null) {
          return null;
      }
      int id = device.getId();
      HIDInputDeviceState state = mInputDeviceStates.get(id);
      if (state == null) {
          state = new HIDInputDeviceState(device);
          mInputDeviceStates.put(id, state);
      }
      return state;
    }

    /**
     * The listeners and the key map are set up only when parentView is non-null.
     */
    public HIDNwInputController(NWIC_Type controllerType, Activity mainActivity, View parentView, NwInputControllerDelegate delegate)
    {
        super(controllerType, delegate);
        
        if(parentView != null) {
            parentView.setOnGenericMotionListener(this);
            parentView.setOnKeyListener(this);
            hardwareToNwicMapping = new HashMap<NWIC_Element, Integer>(0);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_0, KeyEvent.KEYCODE_BUTTON_A);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_1, KeyEvent.KEYCODE_BUTTON_B);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_2, KeyEvent.KEYCODE_BUTTON_X);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_3, KeyEvent.KEYCODE_BUTTON_Y);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_4, KeyEvent.KEYCODE_BUTTON_L1);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_5, KeyEvent.KEYCODE_BUTTON_R1);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_6, KeyEvent.KEYCODE_BUTTON_L2);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_7, KeyEvent.KEYCODE_BUTTON_R2);
            // START is mapped for both PAUSE and SELECT, so the reverse lookup in onKey returns
            // whichever of the two the HashMap iteration reaches first.
            hardwareToNwicMapping.put(NWIC_Element.NWIC_PAUSE, KeyEvent.KEYCODE_BUTTON_START);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_SELECT, KeyEvent.KEYCODE_BUTTON_START);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_LEFT_THUMBSTICK_BUTTON, KeyEvent.KEYCODE_BUTTON_THUMBL);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_RIGHT_THUMBSTICK_BUTTON, KeyEvent.KEYCODE_BUTTON_THUMBR);
        }
    }
    
    /**
     * Every path returns false, so the view never consumes the motion event and normal dispatch
     * continues.
     */
    @Override
    public boolean onGenericMotion(View v, MotionEvent event)
    {
        int source = event.getSource();
        
        // An event qualifies when its source has the joystick-class or gamepad bit and it is a
        // move from a real device (id >= 0); anything else falls straight through to the final
        // return.
        boolean isMotionEventJoystickButtonSource = (source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
        isMotionEventJoystickButtonSource |= (source & InputDevice.SOURCE_GAMEPAD) != 0;
        boolean isMotionEventJoystickAxisSource = (event.getAction() == MotionEvent.ACTION_MOVE) && (event.getDeviceId() >= 0);
        
        if (isMotionEventJoystickButtonSource && isMotionEventJoystickAxisSource)
        {
            // The cached device is refreshed when events switch to another controller; if the
            // device can no longer be resolved, handling stops.
            if (controller == null || controller.getId() != event.getDeviceId())
            {
                controller = event.getDevice();
                if (controller == null) {
                    return false;
                }
            }

            // The event is folded into the device's stored state first, so the axis reads below
            // see this event's values.
            HIDInputDeviceState inputstate = getInputDeviceState(controller);
            if (inputstate != null) {
                inputstate.onJoystickMotion(event);
            }

            /* update the axis values on current event */
            float newAxisX = inputstate.getAxisValue(MotionEvent.AXIS_X);
            float newAxisY = inputstate.getAxisValue(MotionEvent.AXIS_Y);
            float newAxisZ = inputstate.getAxisValue(MotionEvent.AXIS_Z);
            float newAxisRZ = inputstate.getAxisValue(MotionEvent.AXIS_RZ);

            // With the flag off, hat axes are not translated here, and an event carrying non-zero
            // tool major or minor values is dropped before any stick change is reported.
            if (!NwInputControllerLib.dpadGeneratesKeyEventOnMotionEvent)
            {
                if ((inputstate.getAxisValue(MotionEvent.AXIS_TOOL_MAJOR) != 0.0f) || (inputstate.getAxisValue(MotionEvent.AXIS_TOOL_MINOR) != 0.0f)) {
                    return false;
                }
            }
            else
            {
                // For hat X, a negative value is left and any other non-zero value is right.
                // Example: HAT_X -1.0 sends DPAD_LEFT pressed with value 1.0 and sets
                // dpad_left_pressed.
                if (inputstate.getAxisValue(MotionEvent.AXIS_HAT_X) != 0.0f)
                {
                    ElementState elemstate = new ElementState();
                    elemstate.timestamp = System.currentTimeMillis();
                    elemstate.isValid = true;
                    elemstate.value = 1.0f;
                    elemstate.isPressed = true;
                    if (inputstate.getAxisValue(MotionEvent.AXIS_HAT_X) < 0.0f)
                    {
                        elemstate.element = NWIC_Element.NWIC_DPAD_LEFT;
                        dpad_left_pressed = true;
                    }
                    else
                    {
                        elemstate.element = NWIC_Element.NWIC_DPAD_RIGHT;
                        dpad_right_pressed = true;
                    }
                    if (nwInputControllerDelegate != null && isInputCallbacksExecutionPaused == false)
                    {
                        nwInputControllerDelegate.buttonChanged(elemstate);
                    }
                    // Returning here skips the HAT_Y check and the stick reports for this event,
                    // so a diagonal hat reports only its horizontal press.
                    return false;
                }
                else
                {
                    //verify if DPAD LEFT or RIGHT states needs to be released
                    if (dpad_left_pressed || dpad_right_pressed)
                    {
                        ElementState elemstate = new ElementState();
                        elemstate.timestamp = System.currentTimeMillis();
                        elemstate.isValid = true;
                        elemstate.value = 0.0f;
                        elemstate.isPressed = false;
                        // If both flags are set, left is released now and right on a later
                        // centered event, because each event sends at most one release per hat
                        // axis.
                        if (dpad_left_pressed)
                        {
                            elemstate.element = NWIC_Element.NWIC_DPAD_LEFT;
                            dpad_left_pressed = false;
                        }
                        else if (dpad_right_pressed)
                        {
                            elemstate.element = NWIC_Element.NWIC_DPAD_RIGHT;
                            dpad_right_pressed = false;
                        }
                        if (nwInputControllerDelegate != null && isInputCallbacksExecutionPaused == false)
                        {
                            nwInputControllerDelegate.buttonChanged(elemstate);
                        }
                    }
                }
                // Hat Y follows the Android convention that negative means up: HAT_Y -1.0 sends
                // DPAD_UP, and +1.0 sends DPAD_DOWN.
                if (inputstate.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0.0f)
                {
                    ElementState elemstate = new ElementState();
                    elemstate.timestamp = System.currentTimeMillis();
                    elemstate.isValid = true;
                    elemstate.value = 1.0f;
                    elemstate.isPressed = true;
                    if (inputstate.getAxisValue(MotionEvent.AXIS_HAT_Y) < 0.0f)
                    {
                        elemstate.element = NWIC_Element.NWIC_DPAD_UP;
                        dpad_up_pressed = true;
                    }
                    else
                    {
                        elemstate.element = NWIC_Element.NWIC_DPAD_DOWN;
                        dpad_down_pressed = true;
                    }
                    if (nwInputControllerDelegate != null && isInputCallbacksExecutionPaused == false)
                    {
                        nwInputControllerDelegate.buttonChanged(elemstate);
                    }
                    // This early return also skips the stick reports for this event.
                    return false;
                }
                else
                {
                    //verify if DPAD UP or DOWN states needs to be released
                    if (dpad_up_pressed || dpad_down_pressed)
                    {
                        ElementState elemstate = new ElementState();
                        elemstate.timestamp = System.currentTimeMillis();
                        elemstate.isValid = true;
                        elemstate.value = 0.0f;
                        elemstate.isPressed = false;
                        if (dpad_up_pressed)
                        {
                            elemstate.element = NWIC_Element.NWIC_DPAD_UP;
                            dpad_up_pressed = false;
                        }
                        else if (dpad_down_pressed)
                        {
                            elemstate.element = NWIC_Element.NWIC_DPAD_DOWN;
                            dpad_down_pressed = false;
                        }
                        if (nwInputControllerDelegate != null && isInputCallbacksExecutionPaused == false)
                        {
                            nwInputControllerDelegate.buttonChanged(elemstate);
                        }
                    }
                }
            }
            // Stick reports need a delegate; without one, the cached values are not updated
            // either.
            if (nwInputControllerDelegate != null)
            {
                /* analog stick X and Y axis values changed */
                if ((newAxisX != axisX) || (newAxisY != axisY))
                {
                    ElementState state = new ElementState();
                    state.element = NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS;
                    state.isAxisElement = true;
                    state.axisX = newAxisX;
                    state.axisY = newAxisY;
                    state.timestamp = System.currentTimeMillis();
                    state.isValid = true;
                    // The cache is updated even while callbacks are paused, so movement made
                    // during a pause is not replayed afterwards; the next report carries only
                    // later changes.
                    if (isInputCallbacksExecutionPaused == false)
                    {
                        nwInputControllerDelegate.axisChanged(state);
                    }
                    axisX = newAxisX;
                    axisY = newAxisY;
                }
                /* analog stick Z and RZ axis values changed */
                if ((newAxisZ != axisZ) || (newAxisRZ != axisRZ))
                {
                    ElementState state = new ElementState();
                    // The right stick reuses the axisX and axisY fields of ElementState to carry Z
                    // and RZ.
                    state.element = NWIC_Element.NWIC_RIGHT_THUMBSTICK_AXIS;
                    state.isAxisElement = true;
                    state.axisX = newAxisZ;
                    state.axisY = newAxisRZ;
                    state.timestamp = System.currentTimeMillis();
                    state.isValid = true;
                    if (isInputCallbacksExecutionPaused == false)
                    {
                        nwInputControllerDelegate.axisChanged(state);
                    }
                    axisZ = newAxisZ;
                    axisRZ = newAxisRZ;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Every path returns false, so key events keep their normal dispatch.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        int source = event.getSource();
        
        boolean isKeyEventJoystickButtonSource = false;
        
        // Only gamepad or joystick sources with a real device id are handled; other keys reaching
        // the same view fall through untouched.
        isKeyEventJoystickButtonSource |= (source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
        isKeyEventJoystickButtonSource |= (source & InputDevice.SOURCE_GAMEPAD) != 0;
        
        if (isKeyEventJoystickButtonSource && (event.getDeviceId() >= 0))
        {
            if (controller == null || controller.getId() != event.getDeviceId())
            {
                controller = event.getDevice();
                if (controller == null) {
                    return false;
                }
            }
            
            ElementState elemstate = new ElementState();
            // An unmapped key code yields NWIC_ILLEGAL, and the event is still reported as a
            // button change.
            elemstate.element = getNwicMappingForHardwareButton(event.getKeyCode());
            elemstate.timestamp = System.currentTimeMillis();
            elemstate.isValid = true;

            HIDInputDeviceState inputstate = getInputDeviceState(controller);
            if (inputstate != null) {
                // Actions other than down and up keep the defaults, value 0 and isPressed false,
                // and are reported with those.
                switch (event.getAction()) {
                case android.view.KeyEvent.ACTION_DOWN:
                    inputstate.onKeyDown(event);
                    elemstate.value = 1.0f;
                    elemstate.isPressed = true;
                    break;
                case android.view.KeyEvent.ACTION_UP:
                    inputstate.onKeyUp(event);
                    elemstate.value = 0.0f;
                    elemstate.isPressed = false;
                    // BUTTON_START's release toggles pause instead of a button change and
                    // bypasses the paused flag.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START) //Pause is so special that it's returned as Select too.
                    {
                        // Only the START release is special-cased; a START press goes through
                        // buttonChanged below like any other key.
                        if (nwInputControllerDelegate != null)
                            nwInputControllerDelegate.togglePauseResume(elemstate);
                        return false;
                    }
                    break;
                default:
                }
            }
            
            if (nwInputControllerDelegate != null && isInputCallbacksExecutionPaused == false)
            {
                nwInputControllerDelegate.buttonChanged(elemstate);
            }
        }
        
        return false;
    }
    
    @Override
    public boolean isElementSupported(NWIC_Element element)
    {
        // Only elements in the key map count, so the thumbstick axes, which this class handles but
        // never puts in the map, report false here.
        return !(hardwareToNwicMapping.get(element) == null);
    }
    
    @Override
    public ElementState getElementState(NWIC_Element element)
    {
        ElementState state = new ElementState();
        state.element = element;

        // This polls the stored state of the last-seen device instead of waiting for an event; if
        // no device has been seen yet, inputstate is null.
        HIDInputDeviceState inputstate = getInputDeviceState(controller);

        // Axis requests are marked valid even when no device is known, and then read as 0,0. The
        // left stick uses X/Y and the right stick uses Z/RZ.
        if (element == NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS ||
            element == NWIC_Element.NWIC_RIGHT_THUMBSTICK_AXIS)
        {
            state.isAxisElement = true;
	        if (inputstate != null) {
	            state.axisX = inputstate.getAxisValue(element == NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS ? MotionEvent.AXIS_X : MotionEvent.AXIS_Z);
	            state.axisY = inputstate.getAxisValue(element == NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS ? MotionEvent.AXIS_Y : MotionEvent.AXIS_RZ);
            }
            state.timestamp = System.currentTimeMillis();
            state.isValid = true;
        } 
        else
        {
            // An element with no key code returns the default state, with isValid false.
            Integer keyCode = hardwareToNwicMapping.get(element);
            if (keyCode != null) {
            	boolean isKeyPressed = false;
	            if (inputstate != null) {
            	    isKeyPressed = inputstate.isKeyCodePressed(keyCode);
            	}
                state.isPressed = isKeyPressed;
                state.value = isKeyPressed ? 1.0f : 0.0f;
                state.timestamp = System.currentTimeMillis();
                state.isValid = true;
            }
        }

        return state;
    }
    
 }
