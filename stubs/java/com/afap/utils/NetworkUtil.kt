// Stand-in for the unserved library com.afap.utils: NetworkUtil, the active network type and the Wi-Fi addresses.
package com.afap.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.text.format.Formatter

object NetworkUtil {

    /** The active network's type (ConnectivityManager.TYPE_*), -1 when there is none. */
    fun getNetworkState(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.type ?: -1
    }

    /** The Wi-Fi DHCP gateway as a dotted IPv4 string. */
    fun getGateWay(context: Context): String {
        return Formatter.formatIpAddress(wifiManager(context).dhcpInfo.gateway)
    }

    /** The phone's own Wi-Fi IPv4 address. */
    fun getMobileIp(context: Context): String {
        return Formatter.formatIpAddress(wifiManager(context).connectionInfo.ipAddress)
    }

    private fun wifiManager(context: Context): WifiManager {
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }
}
