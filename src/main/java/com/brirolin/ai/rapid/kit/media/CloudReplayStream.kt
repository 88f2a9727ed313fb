/*
 * Wraps a native cloud playback stream identified by the pointer from nativeCreate. Playback
 * controls forward that pointer to native methods, and state is read back as integers in which
 * only 1 means true. Native code calls onFileNotFound, onDownloadComplete and onRetrieveError,
 * which pass their arguments to the listeners registered through the matching setters. listRecords
 * queries StorageService for this stream's deviceId, and destroy releases the native object once.
 */
package com.brirolin.ai.rapid.kit.media

import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.service.CloudRecordIndexPacket
import com.brirolin.ai.rapid.kit.service.StorageService
import org.json.JSONArray

/**
 * 云端回放流
 */
class CloudReplayStream private constructor(private val deviceId: String) : StreamInterface {

    /**
     * Property initializers run in declaration order before the init block, so nativeSetCallbacks
     * receives this pointer.
     */
    private var nativePtr = nativeCreate(deviceId)

    /**
     * All listeners start as null; a callback arriving with no listener set is dropped, and each
     * setter replaces the previous listener.
     */
    private var chunkNotFoundListener: ((Int) -> Unit)? = null

    private var completeListener: (() -> Unit)? = null

    private var retrieveErrorListener: ((Int) -> Unit)? = null

    init {
        nativeSetCallbacks(nativePtr)
    }

    override val isStarted: Boolean get() = nativeIsStarted(nativePtr) == 1

    override val isPaused: Boolean get() = nativeIsPaused(nativePtr) == 1

    fun setOnChunkNotFound(listener: (Int) -> Unit) {
        this.chunkNotFoundListener = listener
    }

    fun setOnComplete(listener: () -> Unit) {
        this.completeListener = listener
    }

    fun setOnRetrieveError(listener: (Int) -> Unit) {
        this.retrieveErrorListener = listener
    }

    // JNI 回调
    fun onFileNotFound(timestampInSecond: Int) {
        chunkNotFoundListener?.invoke(timestampInSecond)
    }

    fun onDownloadComplete() {
        completeListener?.invoke()
    }

    fun onRetrieveError(errorCode: Int) {
        retrieveErrorListener?.invoke(errorCode)
    }

    /**
     * 准备回放
     * @param startTimestampInSecond 开始时间戳（秒）
     * @param endTimestampInSecond 结束时间戳（秒）
     * @param storageId 云端存储 ID
     * @param fileNameList 可选，指定文件名列表（以 JSON 数组传给原生层，空列表视为未指定）
     */
    @JvmOverloads
    fun prepare(
        startTimestampInSecond: Int,
        endTimestampInSecond: Int,
        storageId: String,
        fileNameList: List<String>? = null
    ) {
        // A null or empty list passes null; for example, ["a.mp4","b.mp4"] becomes the JSON text
        // ["a.mp4","b.mp4"].
        val fileNameListJson = fileNameList?.takeIf { it.isNotEmpty() }?.let { JSONArray(it).toString() }
        nativePrepare(nativePtr, startTimestampInSecond, endTimestampInSecond, storageId, fileNameListJson)
    }

    override fun start() = nativeStart(nativePtr)

    override fun stop() = nativeStop(nativePtr)

    override fun pause() = nativePause(nativePtr)

    override fun resume() = nativeResume(nativePtr)

    fun seek(timestampInSecond: Int) = nativeSeek(nativePtr, timestampInSecond)

    /** 设置倍速：0=X1, 1=X2, 2=X4, 3=X8 */
    fun setSpeed(speed: Int) = nativeSetSpeed(nativePtr, speed)

    /**
     * 列出指定设备和日期的录制文件
     *
     * @param date 日期，可为 null
     */
    suspend fun listRecords(date: String?): Resp<CloudRecordIndexPacket> {
        // Uses the deviceId given to create and passes date through unchanged, including null.
        return StorageService.listRecords(deviceId, date)
    }

    override fun provider(index: Int): Provider {
        // Wraps whatever native provider pointer is returned for this index.
        return Provider.fromNativePointer(nativeGetIndexedProvider(nativePtr, index))
    }

    override fun destroy() {
        // Zeroing the pointer after release makes a second destroy do nothing.
        if (nativePtr != 0L) {
            nativeRelease(nativePtr)
            nativePtr = 0L
        }
    }

    companion object {
        /**
         * The only way to build an instance, since the constructor is private.
         */
        fun create(deviceId: String): CloudReplayStream = CloudReplayStream(deviceId)
    }

    // Native methods
    private external fun nativeCreate(deviceId: String): Long
    private external fun nativeRelease(streamPtr: Long)
    private external fun nativeSetCallbacks(streamPtr: Long)
    private external fun nativeStart(streamPtr: Long)
    private external fun nativeStop(streamPtr: Long)
    private external fun nativePause(streamPtr: Long)
    private external fun nativeResume(streamPtr: Long)
    private external fun nativeSeek(streamPtr: Long, timestampInSecond: Int)
    private external fun nativeSetSpeed(streamPtr: Long, speed: Int)
    private external fun nativeGetIndexedProvider(streamPtr: Long, index: Int): Long
    private external fun nativePrepare(streamPtr: Long, startTimestamp: Int, endTimestamp: Int, storageId: String, fileNameListJson: String?)
    private external fun nativeIsStarted(streamPtr: Long): Int
    private external fun nativeIsPaused(streamPtr: Long): Int
}
