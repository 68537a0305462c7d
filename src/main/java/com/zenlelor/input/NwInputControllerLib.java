/*
 * Keeps a static registry of input controllers, at most one per concrete class, and routes the
 * game's calls to them by NWIC_Type. onCreate must store the activity before addInputController
 * runs, because the MOGA and HID controllers are built with it. Queries find the controller with
 * getInstalledInputController. When no controller of that type is installed they fall back to a
 * default: an empty ElementState, false, null or -1. The lifecycle methods and setPause pass the
 * call to every registered controller in insertion order.
 */
package com.zenlelor.input;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public class NwInputControllerLib {

    /**
     * Static, so one setting covers every controller. It is changed through
     * setDpadGeneratesKeyEventOnMotionEvent.
     */
    public static boolean dpadGeneratesKeyEventOnMotionEvent = false;

    public int debugLogLevel;
    public boolean isDebugLogEnabled;

    /**
     * Shared by all the static methods. Insertion order decides which controller receives
     * lifecycle calls first. Only non-null controllers of distinct classes are added.
     */
    static ArrayList<NwInputController> nwInputControllers = new ArrayList<NwInputController>(0);

    private static Activity mainActivity;

    /**
     * Returns true whenever the type is MOGA or HID, even when the private overload refuses the
     * new controller because one of the same class is already installed. Any other type returns
     * false and no controller is built.
     */
    public static boolean addInputController(NWIC_Type controllerType, View view, NwInputControllerDelegate nwControllerLibDelegate) {

        boolean bInputAdded = true;

        switch (controllerType) {

        case NWIC_TYPE_MOGA:
            addInputController(new MogaNwInputController(controllerType, mainActivity, nwControllerLibDelegate));
            break;
        case NWIC_TYPE_HID:
            addInputController(new HIDNwInputController(controllerType, mainActivity, view, nwControllerLibDelegate));
            break;
        default:
            bInputAdded = false;
        }

        return bInputAdded;
    }

    public static boolean removeInputController(NWIC_Type controllerType) {
        // getInstalledInputController gives null when no controller of that type exists. Removing
        // null from a list that holds no null element removes nothing, so the result is then
        // false.
        final boolean bInputRemoved = nwInputControllers.remove(getInstalledInputController(controllerType));
        
        if (bInputRemoved == true) {
            NwicLog.d(NwInputControllerConstants.NWIC_LOG_TAG, String.format("addInputController: removed controller with  NWIC_Type: %s", controllerType));
        } else {
            NwicLog.e(NwInputControllerConstants.NWIC_LOG_TAG, String.format("removeInputController: Error removing controller with  NWIC_Type: %s", controllerType));
        }
        
        return bInputRemoved;
    }
    
    public static NwInputController getInstalledInputController(NWIC_Type controllerType) {
        for(NwInputController onwInputController : nwInputControllers) {
            // Enum constants are compared by identity, and the first match in list order wins.
            if (onwInputController.nwControllerType == controllerType) {
                return onwInputController;
            }
        }
        
        return null;
    }

    /**
     * Echoes the requested type code when the installed MOGA controller reports it connected. For
     * example, passing CONTROLLER_TYPE_MOGA_PRO (1) returns 1 when connected. Otherwise, or with
     * no MOGA controller installed, it returns -1, the value of CONTROLLER_TYPE_MOGA_NONE.
     */
    public static int getMogaControllerConnected(int controllerType) {
        final NwInputController nwInputController = getInstalledInputController(NWIC_Type.NWIC_TYPE_MOGA);
        if(nwInputController != null && nwInputController instanceof MogaNwInputController) {
            boolean checkedController = ((MogaNwInputController)nwInputController).isMogaControllerConnected(controllerType);
            if(checkedController) {
                return controllerType;
            }
        }
        return -1;
    }
    
    public static int getMogaControllerType() {
        final NwInputController nwInputController = getInstalledInputController(NWIC_Type.NWIC_TYPE_MOGA);
        if(nwInputController != null && nwInputController instanceof MogaNwInputController) {
            return ((MogaNwInputController)nwInputController).getMogaControllerType();
        }
        
        return -1;
    }

    public static ElementState getStateOfController(NWIC_Type controllerType, NWIC_Element controllerElement) {
        
        NwInputController nwinputController = getInstalledInputController(controllerType);
        
        // Returns a new default ElementState instead of null when no controller of that type is
        // installed.
        if (nwinputController == null) return new ElementState();

        return nwinputController.getElementState(controllerElement);
    }

    /**
     * Must run before addInputController, since the stored activity is passed to each new
     * controller's constructor.
     */
    public static void onCreate(Activity activity) {
        mainActivity = activity;
    }

    public static void onResume() {
        for (NwInputController onwInputController : nwInputControllers) {
            onwInputController.onResume();
        }
    }

    public static void onPause() {
        for (NwInputController onwInputController : nwInputControllers) {
            onwInputController.onPause();
        }
    }

    public static void onDestroy() {
        for (NwInputController onwInputController : nwInputControllers) {
            onwInputController.onDestroy();
        }
    }

    public void startWirelessControllersDiscovery(NWIC_Type controllerType) {
    }

    public static void abortWirelessControllersDiscovery(NWIC_Type controllerType) {
    }

    /***************************************************************************
     * addInputController: This function will add an instance of
     * NwInputController to the global list, unless one of the same class
     * is already installed
     * 
     * @param newInputController
     **************************************************************************/
    private static boolean addInputController(NwInputController newInputController) {
        if (newInputController != null) {
            
            boolean inputControllerAdded = false;

            // Matches by runtime class name. For example, with one MOGA controller present, a
            // second MOGA controller makes numSameControllerType 1 and the list is left unchanged.
            int numSameControllerType = 0;
            for (NwInputController oInputControllerExisting : nwInputControllers) {
                String existingClassName = oInputControllerExisting.getClass().getName();
                String newClassName = newInputController.getClass().getName();

                if (existingClassName.equals(newClassName)) {
                    numSameControllerType++;
                }
            }
            
            if (numSameControllerType == 0) {
                nwInputControllers.add(newInputController);
                inputControllerAdded = true;
            }
            return inputControllerAdded;
            
        } else {

            return false;
        }
    }

    public static void setPause(boolean isPaused) {
        NwicLog.d(NwInputControllerConstants.NWIC_LOG_TAG, String.format("NwInputControllerLib: setPause: %b", Boolean.valueOf(isPaused)));

        for (NwInputController onwInputController : nwInputControllers) {
            // Only controllers installed at this moment get the flag. A controller added later
            // keeps its own initial value.
            if (onwInputController != null) onwInputController.isInputCallbacksExecutionPaused = isPaused;
        }
    }
    
    public static void setDpadGeneratesKeyEventOnMotionEvent(boolean activate) {
        dpadGeneratesKeyEventOnMotionEvent = activate;
    }

    public static boolean isSupportedInputController(NWIC_Type controllerType, NWIC_Element element) {
        
        boolean bElementIsSupported = false;
        
        // No installed controller of the type leaves the answer false.
        NwInputController nwInputController = getInstalledInputController(controllerType);

        if (nwInputController != null) {
            bElementIsSupported = nwInputController.isElementSupported(element);
        }

        return bElementIsSupported;
    }

    public static String getLibVersion() {
        return NwInputControllerConstants.NW_INPUT_CONTROLLER_LIB_VERSION;
    }

    public static String getInputControllerName(NWIC_Type controllerType) {
        // Stays null when no controller of the requested type is installed.
        String inputControllerName = null;
        
        NwInputController nwInputController = getInstalledInputController(controllerType);

        if (nwInputController != null) {
            inputControllerName = nwInputController.getInputControllerName();
        }
        
        return inputControllerName;
    }
}
