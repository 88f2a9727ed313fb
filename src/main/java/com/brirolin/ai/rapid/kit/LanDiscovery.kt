/*
 * Wraps a native LAN scanner: start creates and starts a fresh native scanner, stop halts and
 * frees it, and foundDevices parses its whitespace-separated device list while a scanner exists.
 */
package com.brirolin.ai.rapid.kit

class LanDiscovery {
    private var nativePtr: Long = 0
    private var started = false

    init {
        Core.ensureNativeLoaded()
    }

    fun start() {
        if (started) {
            return
        }

        started = true
        // Frees any prior native scanner before a new one is created.
        destroyScanner()
        nativePtr = nativeCreate()
        // If native creation returns 0, started stays true but nothing runs, and foundDevices
        // returns an empty list.
        if (nativePtr != 0L) {
            nativeStart(nativePtr)
        }
    }

    fun stop() {
        if (!started) {
            return
        }

        started = false
        if (nativePtr != 0L) {
            nativeStop(nativePtr)
        }
        destroyScanner()
    }

    fun foundDevices(): List<String> {
        if (nativePtr == 0L) {
            return emptyList()
        }
        return LanDiscoveryDevicesParser.parse(nativeFoundDevices(nativePtr).orEmpty())
    }

    fun destroy() {
        stop()
        destroyScanner()
    }

    private fun destroyScanner() {
        if (nativePtr != 0L) {
            nativeDestroy(nativePtr)
            nativePtr = 0
        }
    }

    private external fun nativeCreate(): Long
    private external fun nativeStart(scannerPtr: Long)
    private external fun nativeStop(scannerPtr: Long)
    private external fun nativeFoundDevices(scannerPtr: Long): String?
    private external fun nativeDestroy(scannerPtr: Long)
}
