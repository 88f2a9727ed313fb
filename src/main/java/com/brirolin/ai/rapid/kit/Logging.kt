package com.brirolin.ai.rapid.kit

import android.util.Log

/**
 * The SDK's log, written through android.util.Log.
 */
object Logging {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
