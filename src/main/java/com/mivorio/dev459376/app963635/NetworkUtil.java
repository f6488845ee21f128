/*
 * Answers connectivity questions from the ConnectivityManager reached through MivorioApplication's
 * stored Context, so MivorioApplication.onCreate must have run first.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * True when there is a connected network.
     */
    static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network.
        return (info != null && info.isConnected());
    }

    static boolean canDownload() {
        return isAvailable();
    }
}
