package com.brirolin.ai.rapid.kit.compose

import android.app.Activity
import com.brirolin.ai.rapid.kit.Pipe
import com.brirolin.ai.rapid.kit.media.LiveStream
import com.brirolin.ai.rapid.kit.media.StreamInterface

/**
 * Live Player for Compose UI.
 *
 * Encapsulates LiveStream + MediaPlayer for live video playback.
 * Supports audio playback, dual-stream configuration, and recording functionality.
 */
class LivePlayer(
    activity: Activity,
    private val deviceId: String,
    private val pipe: Pipe,
    private val enableAudio: Boolean = true
) : BasePlayer(activity) {

    companion object {
        /** High quality identifier */
        private const val QUALITY_HIGH = 1
        /** Low quality identifier */
        private const val QUALITY_LOW = 5
    }

    /** Pixel size change callback */
    private var pixelSizeChangedListener: ((width: Int, height: Int) -> Unit)? = null

    override fun createPrimaryStream(): StreamInterface {
        return LiveStream.createPrimary(
            pipe,
            enableAudio = enableAudio
        )
    }

    override fun createSecondaryStream(): StreamInterface {
        return LiveStream.createSecondary(pipe)
    }

    /**
     * Register pixel size change callback
     */
    fun onPixelSizeChanged(listener: (width: Int, height: Int) -> Unit) {
        this.pixelSizeChangedListener = listener
    }

    /**
     * Setup dual-stream mode: the second player uses a separate secondary stream
     */
    override fun setupDualStream() {
        // The second player reads provider(1) of its own secondary stream instead of sharing the
        // primary stream.
        setupStream(listOf(false)) // Secondary player gets its own secondary stream
    }

    /**
     * Start playback
     * Does nothing if not initialized or already started
     */
    override fun start() {
        // The started check stops a second start() from starting players and streams twice,
        // because the base start() has no such guard.
        if (!initialized || started) return
        super.start()
    }

    override fun destroy() {
        super.destroy()
        // The base destroy() leaves started as is. Clearing it lets start() run after a later
        // setup.
        started = false
    }

    /**
     * Switch quality
     * @param quality Quality mode (high or low)
     */
    fun switchQuality(quality: Int) {
        // The quality applies to every LiveStream, including the secondary stream in dual mode.
        streams.forEach { stream ->
            (stream as? LiveStream)?.switchQuality(quality)
        }
    }

    /**
     * Switch to high quality
     */
    fun highQuality() {
        switchQuality(QUALITY_HIGH)
    }

    /**
     * Switch to low quality
     */
    fun lowQuality() {
        switchQuality(QUALITY_LOW)
    }

    /**
     * Get current quality
     */
    fun currentQuality(): Int {
        // Returns 0 when there is no LiveStream.
        return (streams.firstOrNull() as? LiveStream)?.currentQuality() ?: 0
    }

    /**
     * Enable VoiceCommunication audio mode (for walkie-talkie use)
     * - true: VoiceCommunication mode
     * - false: Normal mode
     */
    fun enableVoiceChatAudioMode(enable: Boolean) {
        // Only the primary player outputs audio, so the audio mode is set on that player alone.
        players.firstOrNull()?.let {
            if (enable) {
                it.setAudioModeVoiceChat()
            } else {
                it.setAudioModeDefault()
            }
        }
    }

    /**
     * Get underlying LiveStream
     * For advanced operations
     */
    fun getLiveStream(): LiveStream? {
        // Only the primary stream is returned. The secondary stream in dual mode is not reachable
        // here.
        return streams.firstOrNull() as? LiveStream
    }
}
