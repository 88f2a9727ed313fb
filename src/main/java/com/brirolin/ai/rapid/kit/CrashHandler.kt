/*
 * Installs a process-wide default handler for uncaught exceptions. It writes the thread name, the
 * exception and its cause chain to Logging. If that logging throws, it falls back to
 * android.util.Log. In every case it then hands the exception to whichever handler was installed
 * before.
 */
package com.brirolin.ai.rapid.kit

import android.content.Context
import android.util.Log

object CrashHandler {
    private const val TAG = "RapidKitCrash"
    private const val MAX_CAUSE_DEPTH = 3

    @Volatile
    private var installed: Boolean = false

    fun install(context: Context) {
        // Later calls return here, so the previous handler is wrapped only once.
        if (installed) return
        installed = true

        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                Logging.e(TAG, "[java_crash] uncaught exception")
                Logging.e(TAG, "[java_crash] thread=${thread.name}")
                logThrowable(throwable, 0)
            } catch (logError: Throwable) {
                try {
                    Log.e(TAG, "[java_crash] failed to write to RAPID logging", logError)
                    Log.e(TAG, "[java_crash] original uncaught exception", throwable)
                } catch (_: Throwable) {
                }
            } finally {
                // In finally, so the earlier handler runs even if both logging paths fail; when
                // there was none, the handler just returns.
                previousHandler?.uncaughtException(thread, throwable)
            }
        }
    }

    /**
     * Depths 0 through 3 are logged, which is the thrown exception plus up to three causes; a
     * fourth cause gets only the exceeded message.
     */
    private fun logThrowable(throwable: Throwable, depth: Int) {
        if (depth > MAX_CAUSE_DEPTH) {
            Logging.e(TAG, "[java_crash] cause depth exceeded")
            return
        }

        Logging.e(TAG, "[java_crash] ${throwable.javaClass.name}: ${throwable.message}")
        throwable.stackTrace.forEach { frame ->
            Logging.e(TAG, "[java_crash]   at $frame")
        }

        val cause = throwable.cause
        // Skips a cause that is the same object, which would otherwise repeat the same entry.
        if (cause != null && cause !== throwable) {
            Logging.e(TAG, "[java_crash] caused by:")
            logThrowable(cause, depth + 1)
        }
    }

}
