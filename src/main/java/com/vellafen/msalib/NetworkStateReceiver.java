/*
 * Listens for connectivity broadcasts and tells MsaMainActivity whether the network is up. A
 * broadcast reporting a connected network sets connectivity to true. A no-connectivity broadcast
 * is checked again after a short wait before connectivity is set to false.
 */
package com.vellafen.msalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    Log.d("app", "Network connectivity change");

    // Both checks read the extras bundle, so a broadcast without extras changes nothing.
    if (intent.getExtras() != null) {
      NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
        if (MsaLib.getDebugMode() == true) {
          Log.i("app", "Network " + ni.getTypeName() + " connected");
        }
        MsaMainActivity.setConnectivity(true);
      }      
      if(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
        if (MsaLib.getDebugMode() == true) {
          Log.i("app", "There's no network connectivity");
        }
        // Blocks the receiving thread for 500 ms, then asks ConnectivityManager for the active
        // network. Connectivity is set to false only if no network is connected by then, or if
        // MsaLib has no context to ask.
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (MsaLib.getContext() == null) {
          if (MsaLib.getDebugMode() == true) {
            Log.i("app", "context NULL");
          }
          MsaMainActivity.setConnectivity(false);
        } else { 
          ConnectivityManager cm = (ConnectivityManager)MsaLib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);          
          if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            // there is still connectivity
          } else {
            if (MsaLib.getDebugMode() == true) {
              Log.i("app", "There's still no network connectivity");
            }
            MsaMainActivity.setConnectivity(false);
          }          
        }            
      }
    }
  }
}
