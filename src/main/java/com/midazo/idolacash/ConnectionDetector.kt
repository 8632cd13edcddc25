package com.midazo.idolacash

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {
    /** True when the device has a connected network. */
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network counts as not connected, with no exception.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
