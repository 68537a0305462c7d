package com.zenlelor.input;

/**
 * To be implemented by classes using the NwInputControllerLib, the implemented instance is
 * passed to the NwInputControllerLib::addInputController function to receive the callbacks.
 *
 */
public interface NwInputControllerDelegate {
    /**
     * Called whenever the state of a button changes.
     * @param elementState An ElementState with all the information regarding the state of the element whose value changed.
     */
    void buttonChanged(ElementState elementState);
    /**
     * Called whenever the state of an axis changes.
     * @param elementState An ElementState with all the information regarding the state of the axis whose value changed.
     */
    void axisChanged(ElementState elementState);
    /**
     * Called when the pause button is pressed.
     * @param elementState An ElementState with all the information regarding the state of the button.
     */
    void togglePauseResume(ElementState elementState);
    /**
     * Called when a controller is disconnected.
     */
    void controllerDisconnected();
    /**
     * Called when a new controller is connected.
     */
    void controllerConnected();
    /**
     * Called when the controller battery power gets lower
     */
    void controllerLowPower();
}
