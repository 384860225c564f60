/*
 * Reports whether the device has a connected active network, asking ConnectivityManager through
 * the stored context on each call.
 */
package com.cyrovan.lyricalVideoMaker.Edata.help;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionHandler {

    private final Context context;

    public ConnectionHandler(Context context) {
        this.context = context;
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public boolean isConnectingToInternet() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline instead of failing.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
