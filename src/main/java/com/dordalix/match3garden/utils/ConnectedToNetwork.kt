/*
 * Reports whether the active network has the internet capability. It answers false when there is
 * no connectivity service, no known capabilities for the active network, or no internet
 * capability.
 */
package com.dordalix.match3garden.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * True when the active network can reach the internet.
 */
fun connectedToNetwork(ctx: Context): Boolean {
    val connectivityManager = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
