/*
 * Keeps a single static connectivity listener running between onResume and onPause or onDestroy,
 * with every step guarded by the class lock. A non-null m_pMainObject marks the running state, so
 * repeated onResume calls do nothing and the teardown runs only once. The listener delivers
 * messages to the handler built in onResume. The handler reads the listener state and passes the
 * connected flag to the native layer, to AdManagerBridge.bIsNetworkAvailable and, when connected,
 * to main.m_bTrackNetworkChange.
 */
package com.zenlelor.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenlelor.namcoworks.AdManagerBridge;
import com.zenlelor.namcoworks.main;

/**
 * provide life-time management to the network connectivity listener.
 * also represent the central method of notification of network state changes to the native layer
 */
public class NetworkObserver {
    /**
     * Non-null only while observation is running; the three lifecycle methods test it as their
     * started flag.
     */
    private static main m_pMainObject;
    private static Handler m_pObserverHandler;
    private static NetworkConnectivityListener m_pListener;

    public static void onResume(main mainObject) {
        synchronized (NetworkObserver.class) {
            if (m_pMainObject == null) {
                m_pMainObject = mainObject;
                m_pListener = new NetworkConnectivityListener();
                // The no-argument Handler binds to the calling thread's Looper, so onResume must
                // run on a thread that has one, such as the UI thread.
                m_pObserverHandler = new Handler() {

                    public void handleMessage(Message msg) {
                        try {
                            // Only ever set to true here; nothing in this class clears it when the
                            // connection drops.
                            if (m_pListener.getState() == NetworkConnectivityListener.State.CONNECTED)
                                main.m_bTrackNetworkChange = true;

                            Log.d("PacmanTE Interrupt: ", "nativeNetworkStatusChanged -> " + (m_pListener.getState() == NetworkConnectivityListener.State.CONNECTED) );
                            nativeNetworkStatusChanged(m_pListener.getState() == NetworkConnectivityListener.State.CONNECTED);
                            AdManagerBridge.bIsNetworkAvailable = m_pListener.getState() == NetworkConnectivityListener.State.CONNECTED;
                        } catch(Exception e) {

                        }
                    }
                };
                // The handler is registered before listening starts, so it is in place before the
                // listener can report anything.
                m_pListener.registerHandler(m_pObserverHandler, 0);
                m_pListener.startListening(m_pMainObject);
            }
        }
    }

    /**
     * Unregisters the handler before stopping the listener, then nulls every field so the next
     * onResume builds a fresh listener and handler.
     */
    public static void onPause() {
        synchronized (NetworkObserver.class) {
            if (m_pMainObject != null) {
                m_pMainObject = null;
                m_pListener.unregisterHandler(m_pObserverHandler);
                m_pObserverHandler = null;
                m_pListener.stopListening();
                m_pListener = null;
            }
        }
    }

    /**
     * Runs the same teardown as onPause; whichever runs second finds m_pMainObject null and does
     * nothing.
     */
    public static void onDestroy() {
        synchronized (NetworkObserver.class) {
            if (m_pMainObject != null) {
                m_pMainObject = null;
                m_pListener.unregisterHandler(m_pObserverHandler);
                m_pObserverHandler = null;
                m_pListener.stopListening();
                m_pListener = null;
            }
        }
    }

    /**
     * Receives true only when the listener state is CONNECTED; any other state is passed as false.
     */
    public native static void nativeNetworkStatusChanged(boolean bisConnected);
}
