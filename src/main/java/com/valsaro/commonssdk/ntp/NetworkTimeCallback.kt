package com.valsaro.commonssdk.ntp

import android.net.ConnectivityManager
import android.net.Network

import com.valsaro.exceptionhandlersdk.utils.AsdkLog

/**
 * Registered by NetworkTime when the network time could not be fetched for lack of a network:
 * the first time a network becomes available it stops listening and has the time captured again.
 * networkCallbackOnAvailableCallCount counts the availability calls since the last registration.
 */
internal class NetworkTimeCallback(private val networkTime: NetworkTime) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        networkTime.networkCallbackOnAvailableCallCount++
        AsdkLog.v("NetworkTimeCallback onAvailable count ${networkTime.networkCallbackOnAvailableCallCount}")
        if (networkTime.networkCallbackOnAvailableCallCount == 1) {
            NetworkUtils.unregisterNetworkCallback(this)
            networkTime.captureTimeOnNetworkChange()
        }
    }
}
