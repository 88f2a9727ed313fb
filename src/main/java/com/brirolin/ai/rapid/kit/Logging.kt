/*
 * Forwards info, warning and error lines to nativeLog with the matching android.util.Log priority.
 */
package com.brirolin.ai.rapid.kit

import android.util.Log

/**
 * The SDK's log, written into RAPID logging: the native log whose folder Core.initialize hands
 * over and Assistant's uploadLogs and exportLogs send. Native also writes each line to logcat.
 */
object Logging {
    init {
        // Runs on the object's first use, so the native libraries are loaded, in the listed order,
        // before any nativeLog call.
        System.loadLibrary("RapidKit")
        System.loadLibrary("RapidCore")
        System.loadLibrary("RapidSDL")
        System.loadLibrary("RapidMedia")
    }

    fun i(tag: String, message: String) {
        nativeLog(Log.INFO, tag, message)
    }

    fun w(tag: String, message: String) {
        nativeLog(Log.WARN, tag, message)
    }

    fun e(tag: String, message: String) {
        nativeLog(Log.ERROR, tag, message)
    }

    private external fun nativeLog(level: Int, tag: String, message: String)
}
