/*
 * Holds one shared instance. Each getInstance call replaces its ConnectivityManager with one taken
 * from the given context, so getInstance must run before isOnline.
 */
package in.melroro.onroute.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network, from the system's connectivity service.
 */
public class AppStatus {

    private static AppStatus instance = new AppStatus();
    private ConnectivityManager connectivityManager;

    public static AppStatus getInstance(Context context) {
        instance.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return instance;
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network the info is null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
