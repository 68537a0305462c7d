/*
 * Mutable snapshot of one controller element handed to the delegate: buttons use value and
 * isPressed, sticks use axisX and axisY, and each new instance starts with element NWIC_ILLEGAL
 * and isValid false.
 */
package com.zenlelor.input;

public class  ElementState {
	public NWIC_Element     element;
	public float            value;
	public boolean          isPressed;
	public boolean          isAxisElement;
	public float            axisX;
	public float            axisY;
	public long             timestamp;
	public boolean          isValid;

	//constructor to set default values on ElementState
	public ElementState() {
		element = NWIC_Element.NWIC_ILLEGAL;
		value = 0.0f;
		isPressed = false;
		isAxisElement = false;
		axisX = 0.0f;
		axisY = 0.0f;
		timestamp = 0;
		isValid = false;
	}
}
