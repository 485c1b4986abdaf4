package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import android.content.Context

/**
 * Implemented by screens that check for a network before loading anything.
 */
interface HLConnectivityCheck {
    /**
     * True only when a network is connected at the moment of the call.
     */
    fun isNetworkConnected(context: Context): Boolean
}
