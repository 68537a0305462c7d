package com.zenlelor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the device's connectivity broadcasts and tells each registered Handler (with the
 * message code it was registered with) whenever the state may have changed; getState gives the
 * latest state. On start the current state is sent once.
 */
public class NetworkConnectivityListener {
    public enum State {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    private final Map<Handler, Integer> m_Handlers = new HashMap<Handler, Integer>();
    private Context m_Context;
    private boolean m_bListening;
    /**
     * Volatile because getState is not synchronized and may read on another thread.
     */
    private volatile State m_State = State.UNKNOWN;

    private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after stopListening are ignored.
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) || !m_bListening)
                return;
            // A missing extra counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            m_State = noConnectivity ? State.NOT_CONNECTED : State.CONNECTED;
            notifyHandlers();
        }
    };

    public synchronized void startListening(Context context) {
        if (m_bListening)
            return;
        m_Context = context;
        // Set before registering so that a replayed sticky broadcast passes the check in
        // onReceive.
        m_bListening = true;
        Intent sticky = context.registerReceiver(m_Receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Without a sticky broadcast to replay, read the current state so the handlers still hear
        // it once.
        if (sticky == null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            m_State = (info != null && info.isConnected()) ? State.CONNECTED : State.NOT_CONNECTED;
            notifyHandlers();
        }
    }

    public synchronized void stopListening() {
        if (!m_bListening)
            return;
        m_bListening = false;
        // Unregisters with the same context that startListening used.
        m_Context.unregisterReceiver(m_Receiver);
        m_Context = null;
        // getState reads UNKNOWN until listening starts again.
        m_State = State.UNKNOWN;
    }

    public synchronized void registerHandler(Handler target, int what) {
        // One code per handler; registering a handler again replaces its code.
        m_Handlers.put(target, what);
    }

    public synchronized void unregisterHandler(Handler target) {
        m_Handlers.remove(target);
    }

    public State getState() {
        return m_State;
    }

    private synchronized void notifyHandlers() {
        for (Map.Entry<Handler, Integer> entry : m_Handlers.entrySet()) {
            // Each handler gets its own message with its own code, handled on that handler's
            // thread.
            Message.obtain(entry.getKey(), entry.getValue()).sendToTarget();
        }
    }
}
