/*
 * Copies what a Surface currently shows into a new ARGB_8888 bitmap and waits up to timeoutMs for
 * the result. The calling thread blocks on a latch while PixelCopy reports on a shared background
 * thread. The bitmap is returned only if the copy succeeded in time; otherwise it is recycled and
 * null is returned.
 */
package com.brirolin.ai.rapid.kit.media

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

object SurfaceSnapshot {
    private const val TAG = "SurfaceSnapshot"

    private val handlerThread = HandlerThread("RapidSurfaceSnapshot").apply { start() }
    private val handler = Handler(handlerThread.looper)

    @JvmStatic
    fun capture(
        surface: Surface,
        width: Int,
        height: Int,
        timeoutMs: Long
    ): Bitmap? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !surface.isValid || width <= 0 || height <= 0) {
            return null
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        var ok = false
        var resultCode = 1
        // The callback runs on the handler's thread, not the caller's, so the await below can
        // block the caller without stopping the callback from running.
        PixelCopy.request(surface, bitmap, { result ->
            resultCode = result
            ok = result == PixelCopy.SUCCESS
            latch.countDown()
        }, handler)
        // countDown followed by a successful await makes the callback's writes to ok and
        // resultCode visible here; on a timeout the log shows resultCode's initial value.
        val done = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        if (!done || !ok) {
            Log.w(TAG, "capture failed, result=$resultCode, size=${width}x${height}")
            bitmap.recycle()
            return null
        }
        return bitmap
    }
}
