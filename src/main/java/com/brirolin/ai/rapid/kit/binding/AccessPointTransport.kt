/*
 * Drives a native transmitter that receives a network name, password and binding token, and wraps
 * the native handle it returns. Construction creates the transmitter and registers this object for
 * state callbacks. Callers then set a listener, call prepare and start, and finally call stop or
 * destroy. Before starting, the transport finds an IPv4 broadcast address for the active network
 * and hands it to native code. Results reach the listener either from start when a precondition
 * fails, or from native code through onStateChanged.
 */
package com.brirolin.ai.rapid.kit.binding

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

import com.brirolin.ai.rapid.kit.Ret

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

/**
 * AccessPoint mode transport
 * Use of AccessPoint transmission requires the Native(.so) library,
 * If the Native(.so) library cannot be loaded, it will throw UnsatisfiedLinkError
 */
class AccessPointTransport private constructor(private val context: Context) {

    /**
     * Handle from nativeCreate, where 0 means there is no transmitter, either because creation
     * returned 0 or because destroy freed it; every method checks it before a native call.
     */
    private var nativeTransmitter: Long = 0
    private var ssid: String = ""
    private var password: String = ""
    private var bindingToken: String = ""
    private var prepared: Boolean = false
    private var started: Boolean = false
    /**
     * Set by listen and receives the precondition errors from start and every state from
     * onStateChanged; while it is null those results are dropped, and an already-started start
     * never notifies it.
     */
    private var onResultListener: ((Ret) -> Unit)? = null

    /**
     * nativeCreate must run before setupCallback because registration needs the handle; a zero
     * handle makes every later native call be skipped with a log.
     */
    init {
        // Init transmitter and set state callback
        nativeTransmitter = nativeCreate()
        setupCallback()
    }

    fun listen(listener: (Ret) -> Unit) {
        onResultListener = listener
    }

    /**
     * Stores the values and forwards them to native even when ssid or bindingToken is empty. Only
     * a non-empty ssid and token set prepared, and nothing resets it, so an earlier valid call
     * keeps start allowed. The password may be empty.
     */
    fun prepare(ssid: String, password: String, bindingToken: String) {
        Log.i(TAG, "[prepare] ssid: $ssid")
        this.ssid = ssid
        this.password = password
        this.bindingToken = bindingToken

        if (ssid.isNotEmpty() && bindingToken.isNotEmpty()) {
            prepared = true
        }
        if (nativeTransmitter != 0L) {
            nativePrepare(nativeTransmitter, ssid, password, bindingToken)
        } else {
            Log.e(TAG, "[prepare] Native transmitter is null")
        }
        Log.i(TAG, "[prepare] Done")
    }

    /**
     * Checks run in order: an already started transport returns with only a log, while a missing
     * prepare or a zero handle each report ERROR_NOT_PREPARED to the listener.
     */
    fun start() {
        if (started) {
            Log.e(TAG, "[start] Already started")
            return
        }
        if (!prepared) {
            Log.e(TAG, "[start] Not prepared")
            onResultListener?.invoke(Ret.error(AccessPointTransportError.ERROR_NOT_PREPARED, "Not prepared"))
            return
        }
        Log.i(TAG, "[start] ...")
        // Use nativeTransmitter
        if (nativeTransmitter == 0L) {
            Log.e(TAG, "[start] Native transmitter is null")
            onResultListener?.invoke(Ret.error(AccessPointTransportError.ERROR_NOT_PREPARED, "Native transmitter not initialized"))
            return
        }
        // set current active network broadcast address
        val broadcastAddress = getBroadcastAddress()
        broadcastAddress?.let { address ->
            Log.i(TAG, "[start] Setting broadcast address: $address")
            nativeSetBroadcastAddress(address)
        } ?: run {
            Log.e(TAG, "[start] Failed to get broadcast address, using default")
            nativeSetBroadcastAddress("0.0.0.0")
        }
        // started is set before nativeStart, so from here on stop and destroy treat the
        // transmitter as running.
        started = true
        nativeStart(nativeTransmitter)
        Log.i(TAG, "[start] Done")
    }

    /**
     * Get current active network broadcast address
     */
    fun getBroadcastAddress(): String? {
        Log.i(TAG, "[getBroadcastAddress] starting broadcast address discovery")
        try {
            // Try to get WiFi network information from WifiManager
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The DHCP path is used only when Wi-Fi is enabled; otherwise, or when dhcpInfo is
            // null, the interface scan below runs.
            if (wifiManager?.isWifiEnabled == true) {
                val dhcpInfo = wifiManager.dhcpInfo
                if (dhcpInfo != null) {
                    val ip = dhcpInfo.ipAddress
                    val netmask = dhcpInfo.netmask

                    // Calculate broadcast address: (IP address | ~subnet mask)
                    val broadcastIP = (ip and netmask) or (netmask.inv())

                    // Convert to dotted-decimal notation
                    val broadcastAddress = String.format(
                        Locale.US,
                        "%d.%d.%d.%d",
                        broadcastIP and 0xff,
                        (broadcastIP shr 8) and 0xff,
                        (broadcastIP shr 16) and 0xff,
                        (broadcastIP shr 24) and 0xff
                    )

                    Log.i(TAG, "[getBroadcastAddress] successfully calculated WiFi broadcast address: $broadcastAddress")
                    return broadcastAddress
                }
            }
            // Traverse all network interfaces to find the first usable broadcast address
            val interfaces = NetworkInterface.getNetworkInterfaces()
            // Interfaces are tried in enumeration order, and the first IPv4 address with a
            // non-null broadcast is returned.
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // Skip disconnected or loopback interfaces
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (interfaceAddress in networkInterface.interfaceAddresses) {
                    // Only consider IPv4 addresses
                    if (interfaceAddress.address is Inet4Address) {
                        interfaceAddress.broadcast?.let { broadcastAddr ->
                            val broadcastString = broadcastAddr.hostAddress
                            Log.i(TAG, "[getBroadcastAddress] successfully calculated broadcast address for ${networkInterface.name}: $broadcastString")
                            return broadcastString
                        }
                    }
                }
            }

            Log.i(TAG, "[getBroadcastAddress] broadcast address discovery failed, no valid interface found")
            return null
        } catch (e: Exception) {
            // Any exception, from the system service or from interface enumeration, yields null,
            // which start turns into 0.0.0.0.
            Log.e(TAG, "[getBroadcastAddress] Exception occurred: ${e.message}")
            return null
        }
    }

    /**
     * Returns without a native call when not started. With a zero handle it returns early and
     * leaves started true; otherwise started is cleared before nativeStop.
     */
    fun stop() {
        if (!started) {
            Log.e(TAG, "[stop] Not started")
            return
        }
        Log.i(TAG, "[stop] ...")
        // Use nativeTransmitter
        if (nativeTransmitter == 0L) {
            Log.e(TAG, "[stop] Native transmitter is null")
            return
        }
        started = false
        // Stop transmitter
        nativeStop(nativeTransmitter)
        Log.i(TAG, "[stop] Done")
    }

    /**
     * Stops first if running, then frees the handle and sets it to 0, so later calls log instead
     * of reaching native code and a second destroy frees nothing.
     */
    fun destroy() {
        Log.i(TAG, "[destroy] ...")
        // Stop transmitter if running
        if (started) {
            stop()
        }
        // Destroy transmitter
        if (nativeTransmitter != 0L) {
            nativeFree(nativeTransmitter)
            nativeTransmitter = 0L
        }
        Log.i(TAG, "[destroy] Done")
    }

    /**
     * Called only from init, after nativeCreate; with a zero handle nothing is registered, so
     * native code never reaches onStateChanged.
     */
    private fun setupCallback() {
        if (nativeTransmitter != 0L) {
            nativeSetStateFunc(nativeTransmitter)
        } else {
            Log.e(TAG, "[setupCallback] Native transmitter is null")
        }
    }

    /**
     * Hands native this transport with the transmitter, so that it can call onStateChanged.
     */
    private external fun nativeSetStateFunc(transmitterPtr: Long)

    /**
     * Callback from native
     */
    fun onStateChanged(state: Int) {
        Log.i(TAG, "[onStateChanged] State: $state")
        // Only CODE_SUCCESS (0) counts as success; any other state, for example 4, is passed on as
        // the error code with a fixed message, and started is left unchanged.
        if (state == CODE_SUCCESS) {
            onResultListener?.invoke(Ret.success())
        } else {
            onResultListener?.invoke(Ret.error(state, "Error while sending profile"))
        }
    }

    companion object {
        private const val TAG = "AccessPointTransport"

        /**
         * The only way to build an instance, since the constructor is private; each call creates a
         * new native transmitter.
         */
        fun create(context: Context): AccessPointTransport {
            return AccessPointTransport(context)
        }

        private const val CODE_SUCCESS = 0 // Send success

        private external fun nativeCreate(): Long

        private external fun nativeFree(transmitterPtr: Long)

        private external fun nativePrepare(transmitterPtr: Long, ssid: String, password: String, bindToken: String)

        private external fun nativeSetBroadcastAddress(address: String)

        private external fun nativeStart(transmitterPtr: Long)

        private external fun nativeStop(transmitterPtr: Long)
    }

}
