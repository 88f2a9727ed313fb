/*
 * Builds log lines for Wi-Fi network events and remembers the last known SSID between calls. Each
 * call compares the normalized SSID with the remembered one. An unknown SSID never replaces the
 * remembered value.
 */
package com.brirolin.ai.rapid_kit

import android.net.wifi.WifiManager

class WifiNetworkStateTracker {
    private var lastKnownSsid: String? = null

    fun format(
        event: String,
        ssid: String?,
        network: String,
        capabilities: String
    ): String {
        val normalizedSsid = normalizeSsid(ssid)
        val previousSsid = lastKnownSsid ?: NONE
        // False on the first known SSID and whenever the current SSID is unknown.
        val ssidChanged =
            lastKnownSsid != null && normalizedSsid != UNKNOWN_SSID && normalizedSsid != lastKnownSsid

        if (normalizedSsid != UNKNOWN_SSID) {
            lastKnownSsid = normalizedSsid
        }

        return "[wifi_network_change] event=$event, ssid=$normalizedSsid, previousSsid=$previousSsid, ssidChanged=$ssidChanged, network=$network, capabilities=$capabilities"
    }

    companion object {
        const val UNKNOWN_SSID = "<unknown>"
        const val NONE = "<none>"

        /**
         * Trims the value and strips surrounding quotes, so "\"Home\"" becomes Home. Null, empty
         * and the platform's unknown marker all map to UNKNOWN_SSID.
         */
        fun normalizeSsid(ssid: String?): String {
            val normalized = ssid.orEmpty().trim()
                .removePrefix("\"")
                .removeSuffix("\"")
            return when {
                normalized.isEmpty() -> UNKNOWN_SSID
                normalized == WifiManager.UNKNOWN_SSID -> UNKNOWN_SSID
                else -> normalized
            }
        }
    }
}
