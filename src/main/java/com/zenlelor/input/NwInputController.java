/*
 * Base for controller backends, holding the delegate, the backend type, the pause flag for input
 * callbacks and the element-to-key-code map that subclasses fill. By default an element is
 * unsupported and its state invalid, and the lifecycle hooks do nothing until a subclass overrides
 * them.
 */
package com.zenlelor.input;

import java.util.HashMap;
import java.util.Map;

public abstract class NwInputController
{
    protected HashMap<NWIC_Element, Integer> hardwareToNwicMapping = null;
    protected NwInputControllerDelegate     nwInputControllerDelegate;
    protected NWIC_Type                     nwControllerType;
    /**
     * When true, the subclasses skip button and axis callbacks, though not pause toggles; it
     * starts false.
     */
    protected boolean                       isInputCallbacksExecutionPaused;
    
    public NwInputController(NWIC_Type controllerType, NwInputControllerDelegate delegate)
    {
        nwInputControllerDelegate = delegate;
        nwControllerType = controllerType;
    }
    
    public HashMap<NWIC_Element, ?> getHardwareToNwicMapping()
    {
        // Returns the live map, not a copy.
        return hardwareToNwicMapping;
    }
    
    public ElementState getElementState(NWIC_Element element)
    {
        return new ElementState();
    }
    
    /**
     * Linear scan of the map in which == unboxes the Integer, so key codes compare by value. When
     * two elements share a code, the one returned depends on HashMap iteration order, and no match
     * gives NWIC_ILLEGAL.
     */
    public NWIC_Element getNwicMappingForHardwareButton(int button)
    {
        for (Map.Entry<NWIC_Element, Integer> entry : hardwareToNwicMapping.entrySet())
        {
            if (button == entry.getValue())
            {
                return entry.getKey();
            }
        }
        
        return NWIC_Element.NWIC_ILLEGAL;
    }
    
    public boolean isElementSupported(NWIC_Element element)
    {
        return false;
    }
    
    public String getInputControllerName()
    {
        return null;
    }
    
    int getIdOfHwButtonName(String buttonName)
    {
        return -1;
    }
    
    public void setNwInputControllerDelegate(NwInputControllerDelegate delegate)
    {
        nwInputControllerDelegate = delegate;
    }
    
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
}
