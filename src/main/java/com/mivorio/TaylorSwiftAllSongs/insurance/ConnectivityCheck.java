/*
 * Reports whether the active network is connected, by asking the platform's ConnectivityManager
 * through the current application object.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection, as the platform reports it.
 */
public final class ConnectivityCheck {
    private ConnectivityCheck() {
    }

    /** Asks the application's ConnectivityManager, so no Context is needed. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected; a network that
        // is still connecting also gives false.
        return info != null && info.isConnected();
    }
}
