/*
 * Exposes native audio input, audio output and video output functions to Kotlin through one
 * singleton. The first use of SDL loads the four native libraries in the order listed, before any
 * external function can run. Apart from createByAinAudioRecord and aoutAudioTrackProxyGetSpec,
 * each method forwards its arguments to the matching external function and returns that function's
 * result unchanged.
 */
package com.brirolin.ai.rapid.kit.media

import android.view.Surface
import com.brirolin.ai.rapid.kit.Logging

object SDL {
    private const val TAG = "SDL"

    init {
        // Runs once, when the object is first touched; if any library cannot be loaded,
        // loadLibrary throws and SDL cannot be initialised.
        System.loadLibrary("RapidKit")
        System.loadLibrary("RapidCore")
        System.loadLibrary("RapidSDL")
        System.loadLibrary("RapidMedia")
    }

    fun createAoutAudioTrackProxy(proxy: AoutAudioTrackProxy): Long {
        return nativeCreateAoutAudioTrackProxy(proxy)
    }

    fun createByAinSL(): Long {
        return nativeCreateByAinSL()
    }

    fun createByAinAudioRecord(): Long {
        val proxy = AinAudioRecordProxy()
        val ain = nativeCreateByAinAudioRecord(proxy)
        // On failure the proxy is dropped without attachNative and 0 is returned, so callers must
        // check for 0.
        if (ain == 0L) {
            Logging.e(TAG, "[createByAinAudioRecord] native create failed")
            return 0L
        }
        // The handle reaches the proxy only once it is non-zero, so this path never gives the
        // proxy a zero handle.
        proxy.attachNative(ain)
        return ain
    }

    fun createVoutByANativeWindow(surface: Surface): Long {
        return nativeCreateVoutByANativeWindow(surface)
    }

    fun setVoutAndroidUseGles(enable: Boolean) {
        nativeSetVoutAndroidUseGles(enable)
    }

    fun notifyVoutAndroidWindowSizeChanged(voutPtr: Long, width: Int, height: Int): Int {
        return nativeNotifyVoutAndroidWindowSizeChanged(voutPtr, width, height)
    }

    fun aoutAudioTrackProxyWaitOpen(aoutPtr: Long, timeoutMs: Int): Boolean {
        return nativeAoutAudioTrackProxyWaitOpen(aoutPtr, timeoutMs)
    }

    /**
     * @return 长度为 3 的规格数组，失败时全 0
     */
    fun aoutAudioTrackProxyGetSpec(aoutPtr: Long): IntArray {
        val out = IntArray(3)
        // The native side fills out in place, and the boolean says whether those values can be
        // used.
        val ok = nativeAoutAudioTrackProxyGetSpec(aoutPtr, out)
        if (!ok) {
            Logging.w(TAG, "[aoutAudioTrackProxyGetSpec] failed aoutPtr=$aoutPtr")
            // A fresh zero array is returned instead of out, so values the native call may have
            // written before failing never reach the caller.
            return intArrayOf(0, 0, 0)
        }
        return out
    }

    fun aoutAudioTrackProxyPullPcm(aoutPtr: Long, buffer: ByteArray, capacity: Int, timeoutMs: Int): Int {
        return nativeAoutAudioTrackProxyPullPcm(aoutPtr, buffer, capacity, timeoutMs)
    }

    fun aoutAudioTrackProxyGetTargetVolume(aoutPtr: Long): Float {
        return nativeAoutAudioTrackProxyGetTargetVolume(aoutPtr)
    }

    fun aoutAudioTrackProxyConsumeFlush(aoutPtr: Long): Boolean {
        return nativeAoutAudioTrackProxyConsumeFlush(aoutPtr)
    }

    fun aoutAudioTrackProxyOnAudioThreadStopped(aoutPtr: Long) {
        nativeAoutAudioTrackProxyOnAudioThreadStopped(aoutPtr)
    }

    private external fun nativeAoutAudioTrackProxyGetSpec(aoutPtr: Long, outSpec: IntArray): Boolean

    private external fun nativeAoutAudioTrackProxyPullPcm(
        aoutPtr: Long,
        buffer: ByteArray,
        capacity: Int,
        timeoutMs: Int
    ): Int

    private external fun nativeAoutAudioTrackProxyGetTargetVolume(aoutPtr: Long): Float

    private external fun nativeAoutAudioTrackProxyConsumeFlush(aoutPtr: Long): Boolean

    private external fun nativeAoutAudioTrackProxyOnAudioThreadStopped(aoutPtr: Long)

    private external fun nativeAoutAudioTrackProxyWaitOpen(aoutPtr: Long, timeoutMs: Int): Boolean

    private external fun nativeCreateAoutAudioTrackProxy(proxy: AoutAudioTrackProxy): Long

    private external fun nativeCreateByAinSL(): Long

    private external fun nativeCreateByAinAudioRecord(proxy: AinAudioRecordProxy): Long

    private external fun nativeCreateVoutByANativeWindow(surface: Surface): Long

    private external fun nativeSetVoutAndroidUseGles(enable: Boolean)

    private external fun nativeNotifyVoutAndroidWindowSizeChanged(
        voutPtr: Long, width: Int, height: Int
    ): Int
}
