/*
 * Adapts the controller SDK's Controller to the delegate interface by receiving the SDK's key,
 * motion and state callbacks and forwarding them as element changes, pause toggles and connection
 * events. The constructor obtains the shared Controller, initializes it, registers this class as
 * its listener and builds the key map, adding the extra Pro buttons when the product version
 * reports Pro. The connection and controllerVersion fields mirror the SDK state between events and
 * are refreshed by onResume, and the cached stick values let onMotionEvent send only changed
 * pairs. The activity has to forward its lifecycle calls, because onResume, onPause and onDestroy
 * resume, pause and release the SDK.
 */
package com.zenlelor.input;

import android.app.Activity;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.util.HashMap;

class MogaNwInputController extends NwInputController implements ControllerListener
{
    private Controller                controller       = null;
    private float                     axisX            = 0.0f;
    private float                     axisY            = 0.0f;
    private float                     axisZ            = 0.0f;
    private float                     axisRZ           = 0.0f;
    /**
     * Last connection action seen from a state event or from onResume; isMogaControllerConnected
     * compares it with Controller.ACTION_CONNECTED.
     */
    private int                       connection            = 0;
    /**
     * Product version cached from state events or onResume and reset to 0 on disconnect;
     * getElementState reads the sticks only when it equals the Pro value.
     */
    private int                       controllerVersion = 0;
    
    public MogaNwInputController(NWIC_Type controllerType, Activity mainActivity, NwInputControllerDelegate delegate)
    {
        super(controllerType, delegate);
        
        controller = Controller.getInstance(mainActivity);
        controller.init();
        controller.setListener(this, null);
        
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
        hardwareToNwicMapping.put(NWIC_Element.NWIC_PAUSE, KeyEvent.KEYCODE_BUTTON_START);
        // Unlike the HID mapping, SELECT has its own key code here, so START maps back only to
        // PAUSE.
        hardwareToNwicMapping.put(NWIC_Element.NWIC_SELECT, KeyEvent.KEYCODE_BUTTON_SELECT);
        // The base map is complete at this point; the version query only decides whether the
        // Pro-only buttons are added.
        mapProButtons(controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION));
    }
    
    /**
     * Extra buttons are mapped once the Pro version is reported: at construction, when the SDK
     * sends the version (a controller that connects later) or on resume.
     */
    private void mapProButtons(int version)
    {
        // Any other version adds nothing, and entries already added are not removed, so a later
        // non-Pro report leaves the Pro buttons in the map.
        if(version == Controller.ACTION_VERSION_MOGAPRO)
        {
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_6, KeyEvent.KEYCODE_BUTTON_L2);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_BUTTON_7, KeyEvent.KEYCODE_BUTTON_R2);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_LEFT_THUMBSTICK_BUTTON, KeyEvent.KEYCODE_BUTTON_THUMBL);
            hardwareToNwicMapping.put(NWIC_Element.NWIC_RIGHT_THUMBSTICK_BUTTON, KeyEvent.KEYCODE_BUTTON_THUMBR);
        }
    }
    
    @Override
    public boolean isElementSupported(NWIC_Element element)
    {
        // Mapped buttons are supported. Of the unmapped sticks, the left one needs a live query
        // reporting Pro, while the right one is reported as supported for any version.
        boolean retVal = !(hardwareToNwicMapping.get(element) == null);
        
        if (!retVal)
        {
            if (element == NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS)
                retVal = controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) == Controller.ACTION_VERSION_MOGAPRO;
            else if (element == NWIC_Element.NWIC_RIGHT_THUMBSTICK_AXIS)
                retVal = true;
        }
        
        return retVal;
    }
    
    @Override
    public ElementState getElementState(NWIC_Element element)
    {
        ElementState state = new ElementState();
        state.element = element;
        
        // The sticks are read only when the cached version is Pro; otherwise a stick request
        // reaches the key lookup, finds no entry and comes back with isValid false.
        if ((element == NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS ||
            element == NWIC_Element.NWIC_RIGHT_THUMBSTICK_AXIS) && controllerVersion == Controller.ACTION_VERSION_MOGAPRO)
        {
            state.isAxisElement = true;
            state.axisX = controller.getAxisValue(element == NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS ? MotionEvent.AXIS_X : MotionEvent.AXIS_Z);
            state.axisY = controller.getAxisValue(element == NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS ? MotionEvent.AXIS_Y : MotionEvent.AXIS_RZ);
            state.timestamp = System.currentTimeMillis();
            state.isValid = true;
        }
        else
        {
            Integer keyCode = hardwareToNwicMapping.get(element);
            if (keyCode != null)
            {
                // getKeyCode returns the key's current action, so the key counts as pressed only
                // when that action equals ACTION_DOWN.
                int keyAction = controller.getKeyCode(keyCode);
                state.isPressed = (keyAction == KeyEvent.ACTION_DOWN);
                
                state.value = state.isPressed ? 1.0f : 0.0f;
                state.timestamp = System.currentTimeMillis();
                state.isValid = true;
            }
        }
        
        return state;
    }
    
    @Override
    public void onKeyEvent(KeyEvent event)
    {
        if (nwInputControllerDelegate != null)
        {
            // A START release calls togglePauseResume even while callbacks are paused, carrying
            // value 0 and isPressed false from the defaults; a START press takes the else branch
            // as an ordinary button change.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START && event.getAction() == KeyEvent.ACTION_UP) //Pause is so special that it's returned as Select too.
            {
                ElementState pauseState = new ElementState();
                pauseState.element = getNwicMappingForHardwareButton(KeyEvent.KEYCODE_BUTTON_START);

                pauseState.timestamp = System.currentTimeMillis();
                pauseState.isValid = true;
                nwInputControllerDelegate.togglePauseResume(pauseState);
            }
            else
            {
                ElementState state = new ElementState();
                // Unmapped codes give NWIC_ILLEGAL and are still reported.
                state.element = getNwicMappingForHardwareButton(event.getKeyCode());
                state.value = event.getAction() == KeyEvent.ACTION_DOWN ? 1.0f : 0.0f;
                state.isPressed = (event.getAction() == KeyEvent.ACTION_DOWN);
                state.timestamp = System.currentTimeMillis();
                state.isValid = true;
                if (isInputCallbacksExecutionPaused == false)
                {
                    nwInputControllerDelegate.buttonChanged(state);
                }
            }
        }
    }
    
    @Override
    public void onMotionEvent(MotionEvent event)
    {
        if (nwInputControllerDelegate != null)
        {
            // The values are read from the controller rather than from the event, so both sticks
            // are compared on every motion callback.
            float newAxisX = controller.getAxisValue(MotionEvent.AXIS_X);
            float newAxisY = controller.getAxisValue(MotionEvent.AXIS_Y);
            float newAxisZ = controller.getAxisValue(MotionEvent.AXIS_Z);
            float newAxisRZ = controller.getAxisValue(MotionEvent.AXIS_RZ);
            
            //analog stick X and Y axis values changed
            if ((newAxisX != axisX) || (newAxisY != axisY))
            {
                ElementState state = new ElementState();
                state.element = NWIC_Element.NWIC_LEFT_THUMBSTICK_AXIS;
                state.isAxisElement = true;
                state.axisX = newAxisX;
                state.axisY = newAxisY;
                
                state.timestamp = System.currentTimeMillis();
                state.isValid = true;
                
                // The cache moves on even while callbacks are paused, so a pause drops stick
                // movement rather than deferring it.
                if (isInputCallbacksExecutionPaused == false)
                    nwInputControllerDelegate.axisChanged(state);
                
                axisX = newAxisX;
                axisY = newAxisY;
            }
            
            //analog stick Z and RZ axis values changed
            if ((newAxisZ != axisZ) || (newAxisRZ != axisRZ))
            {
                ElementState state = new ElementState();
                state.element = NWIC_Element.NWIC_RIGHT_THUMBSTICK_AXIS;
                state.isAxisElement = true;
                // Z and RZ travel in the axisX and axisY fields for the right stick.
                state.axisX = newAxisZ;
                state.axisY = newAxisRZ;
                
                state.timestamp = System.currentTimeMillis();
                state.isValid = true;
                
                if (isInputCallbacksExecutionPaused == false)
                    nwInputControllerDelegate.axisChanged(state);
                
                axisZ = newAxisZ;
                axisRZ = newAxisRZ;
            }
        }
    }
    
    @Override
    public void onStateEvent(StateEvent state)
    {
        // All state handling, including version tracking and Pro button mapping, is skipped when
        // there is no delegate.
        if (nwInputControllerDelegate != null)
        {
            switch (state.getState())
            {
                case StateEvent.STATE_CONNECTION:
                {
                    connection = state.getAction();
                    
                    switch (state.getAction()) {
                        case StateEvent.ACTION_CONNECTED:
                        // Seeding the cache with the current positions stops the first motion
                        // callback after connecting from reporting a stick that has not moved.
                        axisX = controller.getAxisValue(MotionEvent.AXIS_X);
                        axisY = controller.getAxisValue(MotionEvent.AXIS_Y);
                        axisZ = controller.getAxisValue(MotionEvent.AXIS_Z);
                        axisRZ = controller.getAxisValue(MotionEvent.AXIS_RZ);
                        nwInputControllerDelegate.controllerConnected();
                        break;
                        case StateEvent.ACTION_DISCONNECTED:
                        // Resetting the version makes getElementState stop reading the sticks
                        // until a new version event or onResume arrives.
                        controllerVersion = 0;
                        nwInputControllerDelegate.controllerDisconnected();
                        break;
                        default:
                        break;
                    }
                }
                break;
                case StateEvent.STATE_CURRENT_PRODUCT_VERSION:
                {
                    // This covers a controller that connects after construction, when the
                    // constructor's version query did not report Pro.
                    controllerVersion = state.getAction();
                    mapProButtons(controllerVersion);
                }
                break;
                case StateEvent.STATE_POWER_LOW:
                {
                    nwInputControllerDelegate.controllerLowPower();
                }
                break;
                default:
                break;
            }
        }
    }
    
    @Override
    public void onResume()
    {
        controller.onResume();
        // Connection and version are re-read from the SDK rather than taken from earlier events,
        // and the stick cache is reseeded only when connected.
        connection = controller.getState(Controller.STATE_CONNECTION);
        controllerVersion = controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION);
        mapProButtons(controllerVersion);
        
        if (connection == Controller.ACTION_CONNECTED)
        {
            axisX = controller.getAxisValue(MotionEvent.AXIS_X);
            axisY = controller.getAxisValue(MotionEvent.AXIS_Y);
            axisZ = controller.getAxisValue(MotionEvent.AXIS_Z);
            axisRZ = controller.getAxisValue(MotionEvent.AXIS_RZ);
        }
    }
    
    @Override
    public void onPause()
    {
        controller.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        controller.exit();
    }
    
    public boolean isMogaControllerConnected(int mogaControllerType)
    {
        // Both the cached connection must be connected and a live version query must equal the
        // requested type.
        return controller != null && connection == Controller.ACTION_CONNECTED && controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) == mogaControllerType;
    }
    
    public int getMogaControllerType()
    {
        // Returns -1 with no controller, 0 for version 0 and 1 for the Pro version, so Pro yields
        // 1 rather than the constant; any other version value is returned unchanged.
        int controllerType = -1;
        if(controller == null)
        {
            controllerType = -1;
        }
        else
        {
            switch(controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION))
            {
                case 0:
                controllerType = 0;
                break;
                case Controller.ACTION_VERSION_MOGAPRO:
                controllerType = 1;
                break;
                default:
                controllerType = controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION);
                break;
            }
        }
        
        return controllerType;
    }
}
