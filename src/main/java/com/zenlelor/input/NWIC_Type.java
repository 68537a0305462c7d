/*
 * Tags which input backend a controller was built for; the base class stores it.
 */
package com.zenlelor.input;

public enum NWIC_Type
{
	NWIC_TYPE_MOGA,
	NWIC_TYPE_HID
};
