/*
 * Reports the active network as Wi-Fi, mobile or none, and keeps AppSettings.networkConnected in
 * step with the result. getNetworkStatus calls getNetworkType and then forces the flag to match
 * the type it reports.
 */
package com.torderel.android.ui.module;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.torderel.android.AppSettings;

public class NetworkUtil {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;
    private static String TAG = "NetworkUtil";

    public static int getNetworkType(final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null) {
            // getNetworkStatus overwrites it again from the returned type.
            AppSettings.networkConnected = activeInfo.isConnected();
            if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        // Reached with no active network, which leaves the flag as it was, or with a type other
        // than Wi-Fi or mobile.
        Log.i(TAG, "" + AppSettings.networkConnected);
        return TYPE_NONE;
    }

    public static String getNetworkStatus(final Context context) {
        final int networkType = getNetworkType(context);
        // A Wi-Fi or mobile network that is not connected counts as none; any other network type
        // is already none, so it too reports not connected.
        final int type = AppSettings.networkConnected ? networkType : TYPE_NONE;
        String status = null;
        if (type == TYPE_WIFI) {
            status = "Wifi enabled";
            AppSettings.networkConnected = true;
        } else if (type == TYPE_MOBILE) {
            status = "Mobile data enabled";
            AppSettings.networkConnected = true;
        } else if (type == TYPE_NONE) {
            status = "Not connected to Internet";
            AppSettings.networkConnected = false;
        }
        return status;
    }
}
