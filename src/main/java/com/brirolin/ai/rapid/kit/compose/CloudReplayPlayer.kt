package com.brirolin.ai.rapid.kit.compose

import android.app.Activity
import android.util.Log
import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.media.CloudReplayStream
import com.brirolin.ai.rapid.kit.media.MediaPlayer
import com.brirolin.ai.rapid.kit.media.StreamInterface
import com.brirolin.ai.rapid.kit.service.CloudRecordIndexPacket
import com.brirolin.ai.rapid.kit.service.StorageService

/**
 * Cloud Replay Player for Compose UI.
 *
 * Encapsulates the CloudReplayStream for video playback.
 * Provides replay control (play, pause, seek) and recording capabilities.
 */
class CloudReplayPlayer(
    activity: Activity,
    private val deviceId: String
) : BasePlayer(activity) {

    private var currentSpeed: ReplaySpeed = ReplaySpeed.X1
    private var startTimestamp: Int = 0
    private var endTimestamp: Int = 0
    private var storageId: String? = null
    internal var prepared = false

    /**
     * Getter reflects the last speed the caller set (or the X1 default).
     * Setter also pushes the value down to the underlying [CloudReplayStream].
     */
    override var speed: ReplaySpeed
        get() = currentSpeed
        set(value) {
            // The value is stored even when no stream exists, so the getter reflects it either
            // way.
            currentSpeed = value
            (streams.firstOrNull() as? CloudReplayStream)?.setSpeed(value.value)
        }

    /**
     * Listeners are kept here so a stream created later by setupStream picks them up. Registering
     * also forwards to any existing stream.
     */
    private var chunkNotFoundListener: ((Int) -> Unit)? = null
    private var downloadCompleteListener: (() -> Unit)? = null
    private var retrieveErrorListener: ((Int) -> Unit)? = null

    /** Register chunk not found callback */
    fun onChunkNotFound(listener: (Int) -> Unit) {
        chunkNotFoundListener = listener
        (streams.firstOrNull() as? CloudReplayStream)?.setOnChunkNotFound(listener)
    }

    /** Register download complete callback */
    fun onDownloadComplete(listener: () -> Unit) {
        downloadCompleteListener = listener
        (streams.firstOrNull() as? CloudReplayStream)?.setOnComplete(listener)
    }

    /** Register retrieve error callback */
    fun onRetrieveError(listener: (Int) -> Unit) {
        retrieveErrorListener = listener
        (streams.firstOrNull() as? CloudReplayStream)?.setOnRetrieveError(listener)
    }

    /**
     * Listeners registered before setup are applied here. Otherwise each event is only logged.
     */
    override fun createPrimaryStream(): StreamInterface {
        return CloudReplayStream.create(deviceId).apply {
            chunkNotFoundListener?.let { setOnChunkNotFound(it) }
                ?: setOnChunkNotFound { ts ->
                    Log.w("CloudReplay", "Chunk not found at timestamp: $ts")
                }

            downloadCompleteListener?.let { setOnComplete(it) }
                ?: setOnComplete {
                    Log.i("CloudReplay", "Download completed")
                }

            retrieveErrorListener?.let { setOnRetrieveError(it) }
                ?: setOnRetrieveError { err ->
                    Log.w("CloudReplay", "Retrieve error: $err")
                }
        }
    }

    /**
     * There is no secondary stream. Every player must share the primary stream, as the inherited
     * setupDualStream and setupTripleStream do.
     */
    override fun createSecondaryStream(): StreamInterface? = null

    /**
     * Prepare the replay stream with a time range.
     * Must be called before start().
     *
     * @param startTimestamp Start Unix timestamp
     * @param endTimestamp End Unix timestamp
     * @param storageId Storage identifier
     * @param fileNameList Specific files to replay, or null for full range
     */
    @JvmOverloads
    fun prepare(
        startTimestamp: Int,
        endTimestamp: Int,
        storageId: String,
        fileNameList: List<String>? = null
    ) {
        // Calls before setup are ignored. prepared becomes true only if the first stream is a
        // CloudReplayStream.
        if (!initialized) return
        this.startTimestamp = startTimestamp
        this.endTimestamp = endTimestamp
        this.storageId = storageId

        (streams.firstOrNull() as? CloudReplayStream)?.let { stream ->
            stream.prepare(startTimestamp, endTimestamp, storageId, fileNameList)
            prepared = true
        }
    }

    override fun start() {
        // A replay only starts after setup and a successful prepare().
        if (!initialized || !prepared) return
        super.start()
    }

    /** Pause playback */
    fun pause() {
        streams.forEach { it.pause() }
        players.forEach { it.pause() }
    }

    /** Resume playback */
    fun resume() {
        (streams.firstOrNull() as? CloudReplayStream)?.let { stream ->
            if (stream.isPaused) {
                // Resume only acts when the first stream reports paused, so calling it without a
                // prior pause() does nothing. Streams resume before players, as in pause().
                streams.forEach { it.resume() }
                players.forEach { it.resume() }
            }
        }
    }

    /**
     * Seek to a specific timestamp.
     *
     * @param timestampInSecond Target Unix timestamp in seconds
     */
    fun seek(timestampInSecond: Int) {
        (streams.firstOrNull() as? CloudReplayStream)?.seek(timestampInSecond)
    }

    /**
     * List available cloud recordings for a given date.
     *
     * @param date Date to list recordings for
     * @return Resp containing the index packet with available file list, or error
     */
    suspend fun listRecords(date: String): Resp<CloudRecordIndexPacket> =
        StorageService.listRecords(deviceId, date)

    override fun destroy() {
        super.destroy()
        // Resetting prepared means a new setup must call prepare() again before start(). The base
        // destroy() leaves started unchanged.
        prepared = false
        started = false
    }
}
