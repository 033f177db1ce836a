/*
 * Answers whether the device's active network is usable or is Wi-Fi, and lets callers subscribe to
 * network changes, all through one lazily fetched ConnectivityManager. On API 23 and above it
 * reads the capabilities of the active network. Below that it falls back to the older NetworkInfo
 * connected state.
 */
package com.valsaro.asdkcommons.ntp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

/**
 * Class provides the various network related information
 */
internal object NetworkUtils {
    private val connectivityManager: ConnectivityManager by lazy {
        // Fetched on first use, and the non-null assertion throws if the service is missing.
        AsdkContextProvider.context.getSystemService(ConnectivityManager::class.java)!!
    }

    private val networkRequest by lazy {
        NetworkRequest.Builder().apply {
            // Transports added to a request are alternatives, so a network with any one of them
            // matches. Below 23 no transport filter is added.
            if (Build.VERSION.SDK_INT >= 23) {
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            }
        }.build()
    }

    private fun getConnectivityManager() = connectivityManager

    /**
     * Returns true if network is available else returns false
     */
    fun isNetworkAvailable():Boolean{
        AsdkLog.v("isNetworkAvailable")
        if (Build.VERSION.SDK_INT >= 23) {
            // A null result, such as when there is no active network, returns false at once. VPN
            // counts as usable here.
            getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)?.let {
                if(it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
                    return true
                }
            } ?: return false
        } else {
            // This older path checks only the connected state, whatever the network type.
            getConnectivityManager().activeNetworkInfo?.let {
                if(it.isConnected){
                    return true
                }
            }?: return false
        }
        // Reached when capabilities exist without a listed transport, or when the network info is
        // not connected.
        return false
    }

    /**
     * Returns true if user is connected using wifi network
     */
    fun isWifi():Boolean{
        AsdkLog.v("isWifi")
        if (Build.VERSION.SDK_INT >= 23) {
            getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)?.let {
                if(it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                    return true
                }
            } ?: return false
        } else {
            getConnectivityManager().activeNetworkInfo?.let {
                if(it.type == ConnectivityManager.TYPE_WIFI && it.isConnected){
                    return true
                }
            }?: return false
        }
        return false
    }

    /**
     * Register network callback
     */
    fun registerNetworkCallback(networkCallback: ConnectivityManager.NetworkCallback) {
        AsdkLog.v("registerNetworkCallback")
        // The callback hears only networks that match networkRequest.
        getConnectivityManager().registerNetworkCallback(networkRequest, networkCallback)
    }
}
