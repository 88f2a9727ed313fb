/*
 * Wraps a native live stream handle made by companion factories from a Pipe's native pointer, and
 * forwards start, stop, quality and key-frame calls to JNI functions. An Instruct built from the
 * same pipe fetches the available qualities as JSON. Native external data reaches an optional
 * Kotlin listener through onExternalData, and native delivery is switched on or off to match
 * whether a listener is set. Pause and resume throw. destroy clears the listener, destroys the
 * Instruct and releases the handle, zeroing it.
 */
package com.brirolin.ai.rapid.kit.media

import com.brirolin.ai.rapid.kit.Instruct
import com.brirolin.ai.rapid.kit.Pipe
import com.brirolin.ai.rapid.kit.Quality
import com.brirolin.ai.rapid.kit.Resp
import kotlinx.serialization.json.Json

class LiveStream
    : StreamInterface {
    // Zero means there is no native stream; create sets it after construction and destroy resets
    // it, while other calls pass it on unchanged.
    private var nativePtr: Long = 0
    private val pipe: Pipe
    private val instruct: Instruct
    private var externalDataListener: ((UInt, UInt, ByteArray) -> Unit)? = null

    override val isStarted: Boolean get() = nativeIsStarted(nativePtr) == 1
    // A live stream has no paused state, so this is always false.
    override val isPaused: Boolean get() = false
    
    override fun start() = nativeStart(nativePtr)
    override fun stop() = nativeStop(nativePtr)
    override fun pause(): Unit = throw UnsupportedOperationException("Not supported")
    override fun resume(): Unit = throw UnsupportedOperationException("Not supported")
    
    fun switchQuality(quality: Int) = nativeSwitchQuality(nativePtr, quality)
    fun currentQuality(): Int = nativeCurrentQuality(nativePtr)
    fun requestKeyFrame() = nativeRequestKeyFrame(nativePtr)

    suspend fun quality(): Resp<List<Quality>> {
        val resp = instruct.requestStandard("get_quality", "{}")
        return if (resp.isSuccess()) {
            try {
                // A successful response with no data is read as an empty list.
                val json = resp.data ?: "[]"
                Resp.success(Json.decodeFromString<List<Quality>>(json))
            } catch (e: Exception) {
                // Parse failures are returned as error code -1 instead of being thrown.
                Resp.error(-1, "Failed to parse quality data")
            }
        } else resp.toError()
    }

    fun setExternalDataListener(listener: ((UInt, UInt, ByteArray) -> Unit)?) {
        externalDataListener = listener
        // Native code is only told whether a listener exists, so callbacks are enabled and
        // disabled along with it.
        nativeSetExternalDataListener(nativePtr, listener != null)
    }

    // Called from native code with the raw unsigned values passed as Int.
    fun onExternalData(type: Int, pts: Int, data: ByteArray) {
        // toUInt keeps the bits, so a negative Int such as -1 arrives as 4294967295.
        externalDataListener?.invoke(type.toUInt(), pts.toUInt(), data)
    }

    override fun provider(index: Int): Provider = Provider.fromNativePointer(nativeGetIndexedProvider(nativePtr, index))

    override fun destroy() {
        // The listener is cleared first, so native delivery is turned off while the handle is
        // still valid.
        setExternalDataListener(null)
        instruct.destroy()
        // The zero check makes repeated destroy calls release the handle only once, though
        // instruct.destroy runs on every call.
        if (nativePtr != 0L) {
            nativeRelease(nativePtr)
            nativePtr = 0L
        }
    }

    internal val nativePointer: Long
        get() = nativePtr

    private constructor(pipe: Pipe) {
        this.pipe = pipe
        this.instruct = Instruct.create(pipe)
    }

    companion object {
        private external fun nativeCreateDefaultWithAudio(pipePtr: Long, enableAudio: Boolean): Long

        private external fun nativeCreateSecondary(pipePtr: Long): Long

        fun createPrimary(pipe: Pipe, enableAudio: Boolean = true): LiveStream {
            // The lambda captures enableAudio so both factories share the same create path.
            return create({ ptr -> nativeCreateDefaultWithAudio(ptr, enableAudio) }, pipe)
        }

        fun createSecondary(pipe: Pipe): LiveStream {
            return create(::nativeCreateSecondary, pipe)
        }

        private fun create(
            createFunc: (Long) -> Long,
            pipe: Pipe,
        ): LiveStream {
            val stream = LiveStream(pipe)
            // The handle is set after the constructor, so the Instruct exists before the native
            // stream does.
            stream.nativePtr = createFunc(pipe.nativePointer)
            return stream
        }
    }

    private external fun nativeIsStarted(streamPtr: Long): Int
    private external fun nativeStart(streamPtr: Long)
    private external fun nativeStop(streamPtr: Long)
    private external fun nativeSwitchQuality(streamPtr: Long, quality: Int)
    private external fun nativeCurrentQuality(streamPtr: Long): Int
    private external fun nativeRequestKeyFrame(streamPtr: Long)
    private external fun nativeSetExternalDataListener(streamPtr: Long, enabled: Boolean)
    private external fun nativeGetIndexedProvider(streamPtr: Long, index: Int): Long
    private external fun nativeRelease(streamPtr: Long)
}
