package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network state for the offline cache. Keeps the application context given by init;
 * before init every test answers true.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    /** Whether downloaded copies can be kept: external storage is mounted. */
    public static boolean isStorageReady() {
        // With no context, this answers true without reading the external storage state.
        return context == null || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may start. */
    public static boolean isDownloadAllowed() {
        // Any connected network is enough; the kind of network is not checked.
        return isAvailable();
    }

    /** Whether a network is connected. */
    public static boolean isAvailable() {
        if (context == null) {
            return true;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
