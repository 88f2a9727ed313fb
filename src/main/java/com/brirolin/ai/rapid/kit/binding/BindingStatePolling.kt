/*
 * Polls BindingService.status with a binding token until it reports a device id or the polling
 * window ends. start posts a runnable on a main-looper Handler that reposts itself every
 * POLLING_INTERVAL, and each tick launches one request on the main dispatcher. A success with a
 * non-empty device id stops polling and reports true with that id. Failed responses and exceptions
 * only record the latest error, which the final tick reports with false.
 */
package com.brirolin.ai.rapid.kit.binding

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.brirolin.ai.rapid.kit.service.BindingService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BindingStatePolling private constructor(
    private val bindingToken: String
) {

    /**
     * The main dispatcher keeps request results on the same thread as the Handler ticks. stop does
     * not cancel this scope, so requests already launched still finish.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())

    private var onResponseListener: ((success: Boolean, code: Int?, message: String?, deviceId: String?) -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())

    private var checkRunnable: Runnable? = null

    private var elapsedTime: Long = 0

    /**
     * Starts as ERROR_TIMEOUT with "timeout" and is overwritten by each failed response or
     * exception; start does not reset it, so a restarted poll can report an error from an earlier
     * run.
     */
    private var latestErrorCode = ERROR_TIMEOUT
    private var latestErrorMessage: String? = "timeout"
    private var started: Boolean = false

    fun setListener(completion: (success: Boolean, code: Int?, message: String?, deviceId: String?) -> Unit) {
        onResponseListener = completion
    }

    fun start() {
        if (started) {
            Log.e(TAG, "[start] Already started")
            return
        }
        Log.i(TAG, "[start] ...")
        started = true
        // Resetting elapsedTime gives a restarted poll the full window.
        elapsedTime = 0
        // Run k fires about 5(k-1) s after start with elapsedTime 5000k. Runs 1 to 17 each send a
        // request, and run 18 (about 85 s) stops the polling and reports the timeout.
        checkRunnable = object : Runnable {
            override fun run() {
                elapsedTime += POLLING_INTERVAL
                if (elapsedTime >= POLLING_DURATION) {
                    Log.e(TAG, "[timeout] $latestErrorCode, $latestErrorMessage")
                    // stop runs before the listener, so this tick posts no next run, and a
                    // listener that restarts polling finds started false.
                    stop()
                    onResponseListener?.invoke(false, latestErrorCode, latestErrorMessage, null)
                } else {
                    // Start check binding status
                    checkBindingStatus()
                    // Next polling
                    handler.postDelayed(this, POLLING_INTERVAL)
                }
            }
        }
        // Posted without delay, so the first request goes out at once.
        checkRunnable?.let { handler.post(it) }
        Log.i(TAG, "[start] Done")
    }

    fun stop() {
        if (!started) {
            Log.e(TAG, "[stop] Not started")
            return
        }
        started = false
        // Removing the runnable cancels only the pending tick; a request in flight still
        // completes, but the started check keeps it from reporting.
        checkRunnable?.let { handler.removeCallbacks(it) }
        checkRunnable = null
        Log.i(TAG, "[stop] Done")
    }

    private fun checkBindingStatus() {
        Log.i(TAG, "[checkBindingStatus] ...")
        // Each tick launches a new request without waiting for the previous one, so responses can
        // overlap; only the first success while started is reported.
        scope.launch {
            try {
                val response = BindingService.status(bindingToken)

                if (response.isSuccess()) {
                    val resp = response.data
                    // A success without data, or with an empty deviceId, is not reported and
                    // leaves the stored error unchanged, so polling just continues.
                    val deviceId = resp?.deviceId ?: ""
                    Log.i(TAG, "[checkBindingStatus] success, deviceId: $deviceId")
                    if (deviceId.isNotEmpty() && started) {
                        stop()
                        onResponseListener?.invoke(true, 0, null, deviceId)
                    }
                } else {
                    // A missing code becomes -1 and a missing message becomes "Unknown Error".
                    val code = response.code ?: -1
                    val message = response.message ?: "Unknown Error"
                    latestErrorCode = code
                    latestErrorMessage = message
                    Log.e(TAG, "[checkBindingStatus] error: $code, message: $message")
                }
            } catch (e: Exception) {
                // Exceptions are stored with code -1, the same value as ERROR_TIMEOUT.
                latestErrorCode = -1
                latestErrorMessage = e.message ?: "Exception"
                Log.e(TAG, "[checkBindingStatus] exception: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "BindingStatePolling"

        fun create(bindingToken: String): BindingStatePolling {
            return BindingStatePolling(
                bindingToken = bindingToken
            )
        }

        /**
         * 90000 / 5000 = 18 ticks, so the listener sees the timeout near 85 s, not 90 s.
         */
        private const val POLLING_INTERVAL = 5 * 1000L
        private const val POLLING_DURATION = 90 * 1000L

        /**
         * Reported on timeout when no request failed; the same -1 is also stored for exceptions
         * and for failed responses without a code, so the code alone does not separate these
         * cases.
         */
        const val ERROR_TIMEOUT = -1

    }

}
