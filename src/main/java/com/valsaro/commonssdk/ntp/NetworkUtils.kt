/*
 * Reports the device's connection state from the active network's capabilities, classifies it into
 * a NetworkType, reads carrier details from TelephonyManager, and probes internet reachability
 * over HTTP. Most checks share one ConnectivityManager that is created on first use from
 * AsdkContextProvider.context, so that context must be set before any call. Network callbacks pass
 * through a synchronized set, so each callback is registered with the system once and unregistered
 * only if it was registered here.
 */
package com.valsaro.commonssdk.ntp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.provider.Settings
import android.telephony.TelephonyManager
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 *
 * This class provides convenience methods for checking the networking status
 * of the phones.
 *
 */
internal object NetworkUtils {

    /**
     * Callbacks currently registered with the system; guarded by synchronizing on this set, so the
     * contains-then-add or contains-then-remove steps run as one unit.
     */
    private val networkCallbacks = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private val connectivityManagerLazy: Lazy<ConnectivityManager> =
            lazy {
                AsdkContextProvider.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }

    /**
     * Adding several transport types makes the request match a network with any one of cellular,
     * Wi-Fi or VPN; ethernet is not in this list.
     */
    private val networkRequestLazy: Lazy<NetworkRequest> =
            lazy {
                NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .build()
            }

    internal fun getConnectivityManager(): ConnectivityManager {
        return connectivityManagerLazy.value
    }

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getNetworkType(): NetworkType {
        // Wi-Fi wins outright, so the telephony manager is never consulted while Wi-Fi is the
        // active transport.
        if (isWifi) {
            return NetworkType.Wifi
        }
        // Stays Cellular when READ_PHONE_STATE is not granted, because the data network type is
        // only read with that permission.
        var networkType = NetworkType.Cellular
        if (AsdkContextProvider.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            val manager =
                    AsdkContextProvider.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val dataNetworkType = manager.dataNetworkType
            // Only these six radio types get a specific value; any other value reported by the
            // telephony manager becomes FOUR_G.
            networkType = when (dataNetworkType) {
                TelephonyManager.NETWORK_TYPE_EDGE -> NetworkType.Edge
                TelephonyManager.NETWORK_TYPE_CDMA -> NetworkType.Cdma
                TelephonyManager.NETWORK_TYPE_HSDPA -> NetworkType.THREE_G
                TelephonyManager.NETWORK_TYPE_LTE -> NetworkType.LTE
                TelephonyManager.NETWORK_TYPE_GSM -> NetworkType.Cellular
                TelephonyManager.NETWORK_TYPE_NR -> NetworkType.FIVE_G
                else -> NetworkType.FOUR_G
            }
        }
        return networkType
    }

    /**
     * Gives "mobile" whenever isWifi is false, which includes having no active network at all.
     */
    @JvmStatic
    val remReportNetworkType: String
        get() = if (isWifi) "wifi" else "mobile"

    /**
     * Return the status of the device network's connectivity on/off
     *
     */
    @JvmStatic
    val isNetworkAvailable: Boolean
        get() {
            AsdkLog.v("isNetworkAvailable")
            try {
                // No active network yields null capabilities, which returns false at once.
                val networkCapabilities = getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)
                        ?: return false
                // Ethernet counts as available here, unlike in the callback request.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            } catch (e: SecurityException) {
                // When capabilities cannot be read for lack of permission, falls back to the older
                // NetworkInfo connected flag.
                AsdkLog.e(e)
                val activeNetworkInfo = getConnectivityManager().activeNetworkInfo
                if (null != activeNetworkInfo && true == activeNetworkInfo.isConnected) {
                    return true
                }
            }
            return false
        }

    @JvmStatic
    val isSystemApplication: Boolean
        get() {
            // Tests the FLAG_SYSTEM bit; a null package info or flags collapses to 0 and so to
            // false.
            return try {
                (AsdkContextProvider.context.packageManager
                        .getPackageInfo(AsdkContextProvider.context.packageName, 0)
                        ?.applicationInfo
                        ?.flags
                        ?.and(ApplicationInfo.FLAG_SYSTEM) ?: 0) != 0
            } catch (e: PackageManager.NameNotFoundException) {
                AsdkLog.e(e)
                false
            }
        }

    /**
     * Return the status of the device network's wifi on/off
     *
     */
    @JvmStatic
    val isWifi: Boolean
        get() {
            try {
                AsdkLog.v("isWifi")
                val networkCapabilities = getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)
                // False when there is no active network, not only when Wi-Fi is off.
                return null != networkCapabilities && true == networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } catch (e: SecurityException) {
                AsdkLog.e(e)
                return false
            }
        }

    /**
     * Return the active network's interface name and DNS servers as text
     *
     */
    fun dumpDNSTableToString(): String {
        val data = StringBuffer()
        // Looks up its own ConnectivityManager instead of the shared one and tolerates a null
        // result, returning an empty string then or when the active network has no link
        // properties.
        val connectivityManager: ConnectivityManager? = AsdkContextProvider.context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.also { linkProperties ->
                data.append("interfaceName: " + linkProperties.interfaceName + "\n")
                // Adds one line per DNS server after the single interface line.
                linkProperties.dnsServers.forEach {
                    data.append("dnsServer: " + it.hostAddress + "\n")
                }
            }
        }
        return data.toString()
    }

    val activeTMobileNetwork: Boolean
        get() {
            val tm =
                    AsdkContextProvider.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Without a ready SIM the result is false regardless of carrier.
            if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                val carrierName = carrierName
                // Matches the operator name prefix case-insensitively and also requires the global
                // "mobile_data" setting to be 1; a missing setting reads as 1.
                return (carrierName.startsWith("T-Mobile", true) &&
                        (Settings.Global.getInt(AsdkContextProvider.context.contentResolver, "mobile_data", 1) ==
                                1))
            }
            return false
        }

    val carrierName: String
        get() {
            val manager =
                    AsdkContextProvider.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The operator name is written to the info log on every read.
            val carrierName = manager.networkOperatorName
            AsdkLog.i("CarrierName = $carrierName")
            return carrierName
        }

    @get:Throws(IOException::class)
    val isInternetConnected: Boolean
        get() {
            val url = URL("https://www.google.com")
            // Creating the connection can throw IOException, which is declared on the getter
            // rather than caught.
            val urlc = url.openConnection() as HttpURLConnection
            return try {
                // Only the connect step has the 1000 ms limit; any exception during connect gives
                // false.
                urlc.connectTimeout = 1000
                urlc.connect()
                true
            } catch (e: Exception) {
                false
            } finally {
                // Closing the input stream can itself fail after a failed connect, so that
                // IOException is swallowed.
                try {
                    urlc.inputStream.close()
                } catch (e: IOException) {
                    // no stream to close when the connection failed
                }
            }
        }

    /**
     * Return the status of the device network's cellular on/off
     *
     */
    fun isMobileNetwork(): Boolean {
        return try {
            // Same pattern as isWifi, checking the cellular transport instead.
            val networkCapabilities = getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)
            null != networkCapabilities && true == networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } catch (e: SecurityException) {
            AsdkLog.e(e)
            false
        }
    }

    fun registerNetworkCallback(networkCallback: ConnectivityManager.NetworkCallback) {
        AsdkLog.v("registerNetworkCallback")
        synchronized(networkCallbacks) {
            if (!networkCallbacks.contains(networkCallback)) {
                // The system registration happens only for a callback not already in the set, so
                // repeated calls with the same instance register it once.
                networkCallbacks.add(networkCallback,)
                getConnectivityManager()
                        .registerNetworkCallback(
                                networkRequestLazy.value,
                                networkCallback
                        )
            }
        }
    }

    fun unregisterNetworkCallback(networkCallback: ConnectivityManager.NetworkCallback) {
        AsdkLog.v("unregisterNetworkCallback")
        synchronized(networkCallbacks) {
            try {
                if (networkCallbacks.contains(networkCallback)) {
                    // Removed from the set before the system call, so if the system rejects the
                    // callback it is still forgotten here.
                    networkCallbacks.remove(networkCallback)
                    getConnectivityManager()
                            .unregisterNetworkCallback(networkCallback)
                }
            } catch (iae: IllegalArgumentException) {
                // ignore
            }
        }
    }

    /**
     * The networkType string is the readable label; the SerialName annotations make the serialized
     * form of the last three constants "3G", "4G" and "5G", while the others serialize under their
     * constant names, which equal their labels.
     */
    @Serializable
    enum class NetworkType(val networkType:String) {
        Wifi("Wifi"),
        Cellular("Cellular"),
        Cdma("Cdma"),
        Edge("Edge"),
        LTE("LTE"),
        @SerialName("3G")
        THREE_G("3G"),

        @SerialName("4G")
        FOUR_G("4G"),
        @SerialName("5G")
        FIVE_G("5G");
    }
}
