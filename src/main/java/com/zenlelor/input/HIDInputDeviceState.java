package com.zenlelor.input;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;

/**
 * Latest state of one HID input device: the value of each axis from its last joystick motion
 * (values inside the axis's flat range read as 0) and the set of keys held down.
 */
class HIDInputDeviceState
{
    private final InputDevice       mDevice;
    /**
     * Indexed by axis id, from 0 up to AXIS_GENERIC_16; other ids read 0.
     */
    private final float[]           mAxisValues = new float[MotionEvent.AXIS_GENERIC_16 + 1];
    private final HashSet<Integer>  mPressedKeys = new HashSet<Integer>();

    public HIDInputDeviceState(InputDevice device)
    {
        mDevice = device;
    }

    public synchronized void onJoystickMotion(MotionEvent event)
    {
        for (int axis = 0; axis < mAxisValues.length; axis++)
        {
            float value = event.getAxisValue(axis);
            // A null range means the device has no such axis for this source; then the raw value
            // is kept.
            InputDevice.MotionRange range = mDevice.getMotionRange(axis, event.getSource());
            // With a flat of 0.1, a value of -0.08 becomes 0 and 0.12 is kept.
            if (range != null && Math.abs(value) <= range.getFlat())
            {
                value = 0.0f;
            }
            mAxisValues[axis] = value;
        }
    }

    public synchronized float getAxisValue(int axisId)
    {
        return (axisId >= 0 && axisId < mAxisValues.length) ? mAxisValues[axisId] : 0.0f;
    }

    public synchronized void onKeyDown(KeyEvent event)
    {
        // A set, so repeated key-downs add nothing and one key-up releases the key.
        mPressedKeys.add(event.getKeyCode());
    }

    public synchronized void onKeyUp(KeyEvent event)
    {
        mPressedKeys.remove(event.getKeyCode());
    }

    public synchronized boolean isKeyCodePressed(int keyCode)
    {
        return mPressedKeys.contains(keyCode);
    }
}
