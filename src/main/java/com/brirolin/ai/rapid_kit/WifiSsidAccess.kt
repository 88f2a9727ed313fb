/*
 * Calls the SSID reader only when location permission is granted, and otherwise returns the denied
 * value.
 */
package com.brirolin.ai.rapid_kit

object WifiSsidAccess {
    inline fun readIfAllowed(
        locationPermissionGranted: Boolean,
        deniedValue: String,
        reader: () -> String
    ): String {
        return if (locationPermissionGranted) reader() else deniedValue
    }
}
