/*
 * Wraps a native replay stream handle created in the constructor from a Pipe's native pointer.
 * prepare sets a time window in seconds, and start, pause, resume, seek and speed changes are
 * forwarded to native calls on the same handle. State getters read native integers where only 1
 * means true. destroy releases the handle once and zeroes it.
 */
package com.brirolin.ai.rapid.kit.media

import com.brirolin.ai.rapid.kit.Pipe

class LocalReplayStream : StreamInterface {
    private var nativePtr: Long = 0

    /**
     * Only exactly 1 counts as started; any other value reads as false.
     */
    override val isStarted: Boolean get() = nativeIsStarted(nativePtr) == 1
    override val isPaused: Boolean get() = nativeIsPaused(nativePtr) == 1

    /**
     * The window takes Int seconds, while seek takes Long seconds.
     */
    fun prepare(startTimestampInSecond: Int, endTimestampInSecond: Int) =
        nativePrepare(nativePtr, startTimestampInSecond, endTimestampInSecond)

    override fun start() = nativeStart(nativePtr)
    override fun stop() = nativeStop(nativePtr)
    override fun pause() = nativePause(nativePtr)
    override fun resume() = nativeResume(nativePtr)

    fun compatibleOnResumeInstruct() = nativeCompatibleOnResumeInstruct(nativePtr)

    fun seek(timestampInSecond: Long) = nativeSeek(nativePtr, timestampInSecond)

    fun setSpeed(speed: Int) = nativeSetSpeed(nativePtr, speed)

    override fun provider(index: Int): Provider = Provider.fromNativePointer(nativeGetIndexedProvider(nativePtr, index))

    override fun destroy() {
        // The zero check makes a second destroy a no-op, although other calls still pass the
        // zeroed handle to native code.
        if (nativePtr != 0L) {
            nativeRelease(nativePtr)
            nativePtr = 0L
        }
    }

    private constructor(pipe: Pipe, enableAudio: Boolean) {
        // The native handle is made at construction, and the Pipe itself is not kept.
        nativePtr = nativeCreateWithAudio(pipe.nativePointer, enableAudio)
    }

    companion object {
        fun create(pipe: Pipe, enableAudio: Boolean = true): LocalReplayStream {
            return LocalReplayStream(pipe, enableAudio)
        }
    }

    private external fun nativeCreateWithAudio(pipePtr: Long, enableAudio: Boolean): Long
    private external fun nativeIsStarted(streamPtr: Long): Int
    private external fun nativeIsPaused(streamPtr: Long): Int
    private external fun nativePrepare(streamPtr: Long, startTimestamp: Int, endTimestamp: Int)
    private external fun nativeStart(streamPtr: Long)
    private external fun nativeStop(streamPtr: Long)
    private external fun nativePause(streamPtr: Long)
    private external fun nativeResume(streamPtr: Long)
    private external fun nativeCompatibleOnResumeInstruct(streamPtr: Long)
    private external fun nativeSeek(streamPtr: Long, timestampInSecond: Long)
    private external fun nativeSetSpeed(streamPtr: Long, speed: Int)
    private external fun nativeGetIndexedProvider(streamPtr: Long, index: Int): Long
    private external fun nativeRelease(streamPtr: Long)
}
