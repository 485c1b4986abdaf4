package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLConnectivityCheck;

/**
 * Checks the device's active network through the ConnectivityManager.
 */
public class HLCheckConnectivityImpl implements HLConnectivityCheck {

    /**
     * True when there is an active network and it is connected.
     */
    @Override
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null. A network that is present but still connecting
        // counts as not connected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
