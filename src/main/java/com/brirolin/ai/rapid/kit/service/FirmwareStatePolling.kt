/*
 * Polls a device's upgrade status on the main looper until the reported current version equals the
 * target version or the polling duration runs out, then reports once through the listener. start()
 * posts a runnable that adds the 10-second interval to the elapsed time on each run. Each run then
 * either times out or launches a status query on a main-thread coroutine scope and reposts itself.
 * Success and timeout both call stop() before invoking the listener. Failed queries only record
 * their code and message, which the timeout result then carries.
 */
package com.brirolin.ai.rapid.kit.service

import android.os.Handler
import android.os.Looper
import com.brirolin.ai.rapid.kit.Ret
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances are made through create.
 */
class FirmwareStatePolling private constructor(
    private val deviceId: String,
    private val targetVersion: String
) {
    /**
     * Runnables go to the main looper and the scope uses Dispatchers.Main, so runs and query
     * results touch the fields below on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var checkRunnable: Runnable? = null
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    // 当前轮询时长（毫秒）
    private var pollingDuration: Long = DEFAULT_POLLING_DURATION
    private var elapsedTime = 0L
    private var started = false

    // 轮询结果回调
    private var onResultListener: ((Ret) -> Unit)? = null
    /**
     * Holds the last failure from a status query; a timeout reports it, or -1001 and "timeout"
     * when no query has failed.
     */
    private var latestErrorCode = ERROR_TIMEOUT
    private var latestErrorMessage = "timeout"

    companion object {
        private const val TAG = "FirmwareStatePolling"
        private const val DEFAULT_POLLING_DURATION = 3 * 60 * 1000L
        private const val POLLING_INTERVAL = 10 * 1000L
        private const val ERROR_TIMEOUT = -1001 // 超时错误码

        fun create(
            deviceId: String,
            targetVersion: String
        ): FirmwareStatePolling {
            return FirmwareStatePolling(deviceId, targetVersion)
        }

    }

    fun listen(listener: (Ret) -> Unit) {
        onResultListener = listener
    }

    /**
     * Takes seconds: 30 becomes 30000 ms, which gives checks at 0 s and 10 s and a timeout on the
     * third run at 20 s.
     */
    fun setPollingDuration(duration: Int) {
        if (duration < 10) {
            throw IllegalArgumentException("pollingDuration must be greater than 10")
        }
        pollingDuration = duration * 1000L
    }

    fun start() {
        // The timeout path stops the polling, so start() can run again after it.
        if (started) return
        started = true

        elapsedTime = 0L
        // Elapsed time is added before the comparison, so with the default 180000 ms, runs 1 to 17
        // at 0 s to 160 s each launch a check and run 18 at 170 s times out.
        checkRunnable = object : Runnable {
            override fun run() {
                elapsedTime += POLLING_INTERVAL
                if (elapsedTime >= pollingDuration) {
                    // 轮询超时，触发 timeout 回调
                    stop()
                    onResultListener?.invoke(Ret.error(latestErrorCode, latestErrorMessage))
                } else {
                    // 执行状态检查
                    checkFirmwareStatus()
                    // 设置下一次轮询
                    handler.postDelayed(this, POLLING_INTERVAL)
                }
            }
        }

        // The first run is posted with no delay, so the first check starts right away.
        handler.post(checkRunnable!!)
    }

    fun stop() {
        if (!started) return

        started = false
        // Each run only reposts itself, so removing the pending runnable ends the chain.
        checkRunnable?.let {
            handler.removeCallbacks(it)
        }
        checkRunnable = null
    }

    private fun checkFirmwareStatus() {
        // The query runs asynchronously and the runnable reposts without waiting for it, so a slow
        // query can overlap the next one.
        scope.launch {
            try {
                val resp = FirmwareService.queryUpgradeStatus(deviceId)

                if (resp.isSuccess()) {
                    val currentVersion = resp.data?.currentVersion ?: ""

                    // 检查当前版本是否为目标版本
                    // A check that returns after stop() or the timeout reports nothing.
                    if (currentVersion == targetVersion && started) {
                        // 升级成功，停止轮询
                        stop()
                        onResultListener?.invoke(Ret.success())
                    }
                } else {
                    // A null code falls back to the timeout code -1001.
                    latestErrorCode = resp.code ?: ERROR_TIMEOUT
                    latestErrorMessage = resp.message ?: "Unknown Error"
                }
            } catch (e: Exception) {
                // Exceptions are recorded the same way as failed responses, so they only show up
                // when the polling times out.
                latestErrorCode = ERROR_TIMEOUT
                latestErrorMessage = e.message ?: "Exception"
            }
        }
    }
}
