package com.torderel.android.ui.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torderel.android.AppSettings;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Updates AppSettings.networkConnected as a side effect. The returned status text is ignored.
        NetworkUtil.getNetworkStatus(context);
        Log.e("NETWORK", String.valueOf(AppSettings.networkConnected));
    }
}
