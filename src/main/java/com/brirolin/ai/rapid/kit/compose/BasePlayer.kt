package com.brirolin.ai.rapid.kit.compose

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.brirolin.ai.rapid.kit.media.MediaPlayer
import com.brirolin.ai.rapid.kit.media.StreamInterface

/**
 * Base Player class for Compose UI.
 *
 * Manages MediaPlayer and StreamInterface lifecycle.
 * Requires explicit [destroy] call to release resources.
 */
abstract class BasePlayer(
    protected val activity: Activity
) {
    /**
     * Index 0 is always the primary player, the only one with audio. Later entries follow the
     * useSharedChannel order.
     */
    protected val players = mutableListOf<MediaPlayer>()
    protected val streams = mutableListOf<StreamInterface>()
    protected var initialized = false
    protected var started = false

    /** Mute state. get/set operates on the first (primary) player */
    var isMute: Boolean
        get() = players.firstOrNull()?.isMute() ?: false
        set(value) { players.firstOrNull()?.mute(value) }

    /**
     * Current playback speed. Always X1 here; setting it is not supported
     * unless a subclass overrides it.
     */
    open var speed: ReplaySpeed
        get() = ReplaySpeed.X1
        set(value) { throw UnsupportedOperationException("Not supported") }

    /** Subclass provides primary stream */
    protected abstract fun createPrimaryStream(): StreamInterface?
    /** Subclass provides secondary stream */
    protected abstract fun createSecondaryStream(): StreamInterface?

    /** Setup single stream */
    open fun setupSingleStream() {
        setupStream()
    }

    /** Setup dual players, both sharing the primary stream */
    open fun setupDualStream() {
        setupStream(listOf(true))
    }

    /** Setup triple players, all sharing the primary stream */
    open fun setupTripleStream() {
        setupStream(listOf(true, true))
    }

    /** Start playback */
    open fun start() {
        // start() does nothing before setup. Players are started before streams, and stop() keeps
        // the same order.
        if (!initialized) return
        players.forEach { it.start() }
        streams.forEach { it.start() }
        started = true
    }

    /** Stop playback */
    open fun stop() {
        // stop() is a no-op unless start() succeeded.
        if (!started) return
        players.forEach { it.stop() }
        streams.forEach { it.stop() }
        started = false
    }

    /** Destroy player, release resources */
    open fun destroy() {
        if (!initialized) return
        players.forEach {
            val root = it.texture().parent
            if (root != null) {
                // The view removal is posted to the UI thread, while release() below runs
                // immediately on the calling thread.
                activity.runOnUiThread {
                    (root as ViewGroup).removeView(it.texture())
                }
            }
            it.release()
        }
        players.clear()
        streams.forEach { it.destroy() }
        streams.clear()
        initialized = false
    }

    /** Render state */
    fun state(): MediaPlayer.RenderState {
        // Reports BUFFERING when there is no player yet.
        return players.firstOrNull()?.state() ?: MediaPlayer.RenderState.BUFFERING
    }

    /** Rendering state callback */
    protected var renderStateListener: ((MediaPlayer.RenderState) -> Unit)? = null
    fun onRenderStateUpdate(listener: (MediaPlayer.RenderState) -> Unit) {
        this.renderStateListener = listener
    }

    /** Current UTS timestamp callback */
    protected var utsListener: ((Long) -> Unit)? = null
    fun onUtsUpdate(listener: (Long) -> Unit) {
        this.utsListener = listener
    }

    /** Capture snapshot as file */
    fun captureToFile(playerIndex: Int = 0): String? {
        return players.getOrNull(playerIndex)?.captureToFile()
    }

    /** Stop recording to file */
    fun stopRecordToFile(playerIndex: Int = 0): String? {
        return players.getOrNull(playerIndex)?.stopRecordToFile()
    }

    /**
     * Capture the current video frame of the player at [playerIndex].
     * [completion] receives false if there is no such player.
     */
    fun capture(playerIndex: Int = 0, completion: (Boolean) -> Unit) {
        // With no player at that index, completion is called synchronously with false.
        val player = players.getOrNull(playerIndex) ?: run {
            completion(false)
            return
        }
        player.capture(completion)
    }

    /** Start recording from the player at [playerIndex] (default player). */
    fun startRecord(playerIndex: Int = 0): Boolean {
        return players.getOrNull(playerIndex)?.startRecord() ?: false
    }

    /** Returns the elapsed recording duration in ms; 0 when there is no such player. */
    fun recordDurationMs(playerIndex: Int = 0): Long {
        return players.getOrNull(playerIndex)?.recordDurationMs() ?: 0L
    }

    /** Forward the recording duration of the player at [playerIndex] to [listener]. */
    fun setRecordDurationListener(playerIndex: Int = 0, listener: (Long) -> Unit) {
        players.getOrNull(playerIndex)?.setRecordDurationListener(listener)
    }

    /**
     * Stop recording from the specified player and invoke [completion] with whether
     * an output was produced.
     */
    fun stopRecord(playerIndex: Int = 0, completion: (Boolean) -> Unit) {
        val player = players.getOrNull(playerIndex) ?: run {
            completion(false)
            return
        }
        // Success means stopRecord produced a non-null output path.
        player.stopRecord { outputPath ->
            completion(outputPath != null)
        }
    }

    /**
     * Core stream setup method
     * @param useSharedChannel List of booleans; each element corresponds to a secondary player.
     *        true: share primary stream channel, false: use a new secondary stream.
     */
    fun setupStream(useSharedChannel: List<Boolean> = emptyList()) {
        // Setup runs only once. Calling any setup method again, including with a different layout,
        // does nothing until destroy() clears initialized.
        if (initialized) return

        val primaryPlayer = MediaPlayer.create(activity).apply {
            enableAout(true)
            // Listeners are read when each callback fires, so onRenderStateUpdate and onUtsUpdate
            // also take effect after setup.
            setRenderStateListener { state ->
                renderStateListener?.invoke(state)
            }
            setUtsListener { utsMs ->
                utsListener?.invoke(utsMs)
            }
        }
        players.add(primaryPlayer)

        // Create primary stream
        val primaryStream = createPrimaryStream()?.also {
            streams.add(it)
            // If createPrimaryStream() returns null, the primary player is still added and
            // initialized still becomes true, but nothing is prepared.
            primaryPlayer.prepare(it.provider(0))
        }

        // Create secondary streams based on configuration
        var secondaryStream: StreamInterface? = null
        // Secondary player i reads channel provider(i + 1), because channel 0 belongs to the
        // primary player. For example, setupTripleStream() prepares three players on providers 0,
        // 1 and 2 of the primary stream.
        useSharedChannel.forEachIndexed { index, sharePrimary ->
            // Create secondary stream on first occurrence when sharePrimary is false
            if (!sharePrimary && secondaryStream == null) {
                secondaryStream = createSecondaryStream()?.also {
                    streams.add(it)
                }
            }

            // Select stream: share primary or use the secondary
            val stream = if (sharePrimary) primaryStream else secondaryStream

            // For secondary players, disable audio output
            MediaPlayer.create(activity).apply {
                // Only the primary player outputs audio. Secondary players are bound to it
                // instead.
                enableAout(false)
                bindPrimaryPlayer(primaryPlayer)
                stream?.let { prepare(it.provider(index + 1)) }
            }.let {
                players.add(it)
            }
        }

        initialized = true
    }

    /**
     * Get texture for preview
     * @param playerIndex Player index, default is 0
     */
    fun texture(playerIndex: Int = 0): View? = players.getOrNull(playerIndex)?.texture()

    /**
     * Attach players to containers
     * @param containers Variable number of ViewGroups to attach to
     *                   Stream 1 → containers[0] (if exists)
     *                   Stream 2 → containers[1] (if exists)
     *                   Stream 3 → containers[2] (if exists)
     *                   ...and so on
     */
    fun attach(vararg containers: ViewGroup) {
        if (players.isEmpty() || containers.isEmpty()) return

        // Players or containers beyond the shorter list are ignored. For example, three players
        // with two containers leaves player 2 unattached.
        val count = minOf(players.size, containers.size)
        (0 until count).forEach { i ->
            players[i].texture().let { texture ->
                // Remove from old parent first
                texture.parent?.let { oldParent ->
                    activity.runOnUiThread {
                        (oldParent as ViewGroup).removeView(texture)
                    }
                }
                // Add to new container. runOnUiThread runs in order, so the removal posted above
                // always happens before this one; the container is emptied on the UI thread too.
                // On the UI thread both run at once.
                activity.runOnUiThread {
                    containers[i].removeAllViews()
                    containers[i].addView(
                        texture,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            }
        }
    }

}
