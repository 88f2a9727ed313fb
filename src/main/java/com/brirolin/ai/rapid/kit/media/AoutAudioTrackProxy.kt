/*
 * Plays 16-bit PCM on an Android AudioTrack from a dedicated audio thread that repeatedly pulls
 * bytes from a native source through SDL calls keyed by the attached pointer and writes them with
 * blocking writes. The public start, stop, pause and resume methods only post work to a single
 * control thread, which alone changes the lifecycle state and the desired-running flag. The audio
 * thread talks back through the volatile running and paused flags, and by posting its exit
 * handling to that same control thread. attachNative must first supply a nonzero pointer, or start
 * and stop only log and return. After a non-fatal exit while playback is still wanted, a fresh
 * thread re-reads the spec and rebuilds the track; after a fatal one, playback stays stopped until
 * start is called again.
 */
package com.brirolin.ai.rapid.kit.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import com.brirolin.ai.rapid.kit.Logging
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Java 自建播放线程的 PCM 播放器：pull PCM -> AudioTrack.write。
 */
class AoutAudioTrackProxy(private val context: Context) {

    /**
     * Lifecycle of the audio thread, read and written only on the control executor. STOPPING
     * covers the gap between stop() and the audio thread's exit callback, so start() in that gap
     * spawns no second thread.
     */
    private enum class ControlState {
        STOPPED,
        RUNNING,
        STOPPING,
    }

    /**
     * Format read once per audio-thread run; bytesPerFrame assumes 16-bit samples, so stereo gives
     * 2 * 2 = 4 bytes.
     */
    private data class AudioSpecSnapshot(
        val sampleRateHz: Int,
        val channels: Int,
        val bytesPerBuffer: Int,
        val bytesPerFrame: Int
    )

    /**
     * Created, played and released on the audio thread only; applyVolume also reaches it from that
     * thread through the loop.
     */
    private var audioTrackMedia: AudioTrack? = null
    @Volatile
    private var running: Boolean = false

    // 使用单线程 Executor 串行化 start/stop，避免竞态
    private val controlExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable).also { thread ->
            thread.name = "rapid-aout-control"
            thread.isDaemon = true
        }
    }

    /**
     * Zero means not attached. start() and stop() read it once and pass that captured value down,
     * so a later attachNative does not affect a running thread.
     */
    @Volatile
    private var aoutPtr: Long = 0

    // 线程状态包含 STOPPING，避免在播放线程退出前重复创建线程
    private var state: ControlState = ControlState.STOPPED
    /**
     * What the caller last asked for. It is checked after the audio thread exits to decide whether
     * to respawn it.
     */
    private var desiredRunning: Boolean = false

    /**
     * Cleared on the control thread once the audio thread has reported its exit.
     */
    private var thread: Thread? = null
    @Volatile
    private var paused: Boolean = false
    /**
     * Monitor for the pause wait; pause(), resume() and stop() all notify it so a waiting audio
     * thread re-checks paused and running.
     */
    private val pauseLock = Object()
    /**
     * Reallocated at each thread start from the current spec, so a size change picked up on
     * restart gets a matching buffer.
     */
    private var buffer: ByteArray? = null

    fun attachNative(aoutPtr: Long) {
        this.aoutPtr = aoutPtr
    }

    /**
     * Posts to the control thread, so repeated calls are serialized with stop() and with restarts
     * triggered by thread exit.
     */
    fun start() {
        val ptr = aoutPtr
        if (ptr == 0L) {
            Logging.e(TAG, "[start] missing aoutPtr")
            return
        }
        controlExecutor.execute {
            desiredRunning = true
            when (state) {
                ControlState.STOPPED -> {
                    startInternal(ptr)
                }

                ControlState.RUNNING -> {
                    // Already running; nothing to do.
                }

                ControlState.STOPPING -> {
                    // stop() is in-flight; after thread exits we'll restart because desiredRunning=true.
                }
            }
        }
    }

    /**
     * Runs only on the control thread. The guard makes a second call a no-op unless the previous
     * thread has fully exited and set STOPPED.
     */
    private fun startInternal(ptr: Long) {
        if (state != ControlState.STOPPED) return

        Logging.i(TAG, "[start] aoutPtr=$ptr")
        // Set before the thread is spawned so the playout loop's while (running) check passes on
        // its first pass.
        running = true
        state = ControlState.RUNNING

        // Reset stats window.
        lastStatMs = 0L
        statPullZeroCount.set(0)
        statPullNegativeCount.set(0)
        statWriteCount.set(0)
        val nowMs = SystemClock.elapsedRealtime()
        statLastPullOkMs.set(nowMs)
        statLastWriteOkMs.set(nowMs)

        spawnAudioThread(ptr)
    }

    private fun spawnAudioThread(ptr: Long) {
        thread = Thread {
            runAudioThread(ptr)
        }.also {
            it.name = "rapid-aout-audio-track"
            it.isDaemon = true
            it.start()
        }
    }

    private fun runAudioThread(ptr: Long) {
        // Audio priority lowers the chance that the blocking write misses its deadline and causes
        // underruns.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
        // - fatal errors do not auto-reconnect (reconnect still by explicit Stop/Start)
        // - non-fatal exits can auto-reconnect if desiredRunning is still true
        var exitFatal = false
        // Any reason set here other than the three fatal ones leads to a respawn if desiredRunning
        // is still true.
        var exitReason: String = "unknown"

        try {
            val spec = readSpecSnapshot(ptr)

            // Ensure pull buffer exists even after a restart.
            buffer = ByteArray(spec.bytesPerBuffer)

            // Seed stats timers to now to avoid false stalls at thread start.
            val nowMs = SystemClock.elapsedRealtime()
            statLastPullOkMs.set(nowMs)
            statLastWriteOkMs.set(nowMs)
            lastStatMs = nowMs

            audioTrackMedia = createTrack(spec.sampleRateHz, spec.channels)
            // A failing play() is ignored here; a null track is what counts as a fatal start
            // failure just below.
            audioTrackMedia?.let {
                try {
                    it.play()
                } catch (_: Throwable) {
                }
            }
            val track = audioTrackMedia
            if (track == null) {
                Logging.e(TAG, "[start] createTrack failed")
                exitFatal = true
                exitReason = "fatal_track"
                running = false
                return
            }
            val pullBuffer = buffer
            if (pullBuffer == null) {
                Logging.e(TAG, "[start] missing buffer")
                exitFatal = true
                exitReason = "fatal_buffer"
                running = false
                return
            }
            exitReason = runPlayoutLoop(ptr, track, pullBuffer, spec)
            if (exitReason.isEmpty()) {
                exitReason = "unknown"
            }
            if (exitReason == "unknown" && !running) {
                // runPlayoutLoop may exit via `while (running)` without setting a reason.
                exitReason = "stop"
            }
        } catch (t: Throwable) {
            exitFatal = true
            exitReason = "fatal_exception"
            Logging.e(TAG, "[exit] fatal exception: $t")
        } finally {
            // Same mapping as the post-loop fix-up, repeated because an early return or an
            // exception skips that fix-up.
            val finalReasonForLog = if (exitReason == "unknown" && !running) "stop" else exitReason
            Logging.i(TAG, "[exit] reason=$finalReasonForLog")
            releaseTrack()
            running = false
            // The native side is told the thread stopped before the restart decision is queued, so
            // a respawn always follows this report.
            SDL.aoutAudioTrackProxyOnAudioThreadStopped(ptr)
            Logging.i(TAG, "[exit] reported thread-stopped")

            // Ensure restart decision happens on the control thread.
            controlExecutor.execute {
                thread = null
                // Mark STOPPED so start() can decide whether to restart or not immediately.
                state = ControlState.STOPPED

                if (exitFatal) {
                    // Fatal error: require explicit user Start().
                    desiredRunning = false
                    return@execute
                }

                if (desiredRunning) {
                    startInternal(ptr)
                }
            }
        }
    }

    /**
     * SDL.aoutAudioTrackProxyGetSpec is read at indices 0, 1 and 2; missing entries become 0 and
     * then fail validation. The exception thrown here is caught in runAudioThread as
     * fatal_exception, so an invalid spec never triggers an automatic restart.
     */
    private fun readSpecSnapshot(ptr: Long): AudioSpecSnapshot {
        val spec = SDL.aoutAudioTrackProxyGetSpec(ptr)
        val sampleRateHz = spec.getOrNull(0) ?: 0
        val channels = spec.getOrNull(1) ?: 0
        val bytesPerBuffer = spec.getOrNull(2) ?: 0
        val bytesPerFrame = if (channels > 0) channels * 2 else 0

        if (sampleRateHz <= 0 || (channels != 1 && channels != 2) || bytesPerBuffer <= 0 || bytesPerFrame <= 0) {
            Logging.e(TAG, "[start] invalid spec sampleRateHz=$sampleRateHz channels=$channels bytesPerBuffer=$bytesPerBuffer")
            throw IllegalStateException("invalid spec")
        }

        Logging.i(TAG, "[start] spec sampleRateHz=$sampleRateHz channels=$channels bytesPerBuffer=$bytesPerBuffer")
        return AudioSpecSnapshot(sampleRateHz, channels, bytesPerBuffer, bytesPerFrame)
    }

    /**
     * Returns an empty string when it ends because running became false, or otherwise a reason
     * string. Every non-empty reason returned here is treated as non-fatal by the caller.
     */
    private fun runPlayoutLoop(
        ptr: Long,
        track: AudioTrack,
        buf: ByteArray,
        spec: AudioSpecSnapshot
    ): String {
        var pausedApplied = false
        val window = WriteWindowStats()
        while (running) {
            pausedApplied = maybeWaitPaused(track, pausedApplied)
            // After a pause wait the pass starts over with pausedApplied true, so the next pass
            // that sees paused=false calls track.play() again before anything is written.
            if (pausedApplied) {
                continue
            }

            // The flush flag is checked once per pass before the next pull, so data already queued
            // in the track is discarded before newer PCM is written.
            if (SDL.aoutAudioTrackProxyConsumeFlush(ptr)) {
                try {
                    track.flush()
                } catch (_: Throwable) {
                }
                Logging.i(TAG, "[flush] consumed")
            }

            val nowLoopMs = SystemClock.elapsedRealtime()
            maybeUpdateVolume(ptr, nowLoopMs)
            maybeLogStats(nowLoopMs, track, spec, window)

            val pulled = pullOnce(ptr, buf)
            // Checked before the general negative test because the mismatch code is itself
            // negative. Returning it causes a restart, which re-reads the spec and reallocates the
            // buffer.
            if (pulled == PULL_CAPACITY_MISMATCH) {
                return "capacity_mismatch"
            }
            if (pulled < 0) {
                return "pull_negative"
            }
            // Nothing was available within the pull timeout. The pull timestamp is not refreshed,
            // so pullStalledMs keeps growing until data arrives.
            if (pulled == 0) {
                continue
            }

            statLastPullOkMs.set(nowLoopMs)
            val writeReason = writeOnce(track, buf, pulled, window)
            if (writeReason.isNotEmpty()) {
                return writeReason
            }
            // Also refreshed when write returned 0 bytes, since only a negative result or an
            // exception counts as failure.
            statLastWriteOkMs.set(nowLoopMs)
        }

        return ""
    }

    /**
     * Returns the new pausedApplied value. The track is paused only on the first paused pass and
     * played again only on the first unpaused pass after a wait. The wait also ends when running
     * drops, so stop() can wake a paused thread. An interrupt just returns true, and the loop
     * re-checks both flags.
     */
    private fun maybeWaitPaused(track: AudioTrack, pausedApplied: Boolean): Boolean {
        return if (paused) {
            if (!pausedApplied) {
                try {
                    track.pause()
                } catch (_: Throwable) {
                }
            }
            try {
                synchronized(pauseLock) {
                    while (paused && running) {
                        pauseLock.wait()
                    }
                }
            } catch (_: InterruptedException) {
            }
            true
        } else {
            if (pausedApplied) {
                try {
                    track.play()
                } catch (_: Throwable) {
                }
            }
            false
        }
    }

    /**
     * Polls the native target volume at most every 200 ms and touches the track only when the
     * value changes. For example, passes at 0, 150 and 210 ms query it at 0 and 210 ms.
     */
    private fun maybeUpdateVolume(ptr: Long, nowLoopMs: Long) {
        if (nowLoopMs - lastVolumePollMs < VOLUME_POLL_INTERVAL_MS) return
        lastVolumePollMs = nowLoopMs
        val volume = SDL.aoutAudioTrackProxyGetTargetVolume(ptr)
        if (volume != lastVolume) {
            lastVolume = volume
            applyVolume(volume)
        }
    }

    /**
     * Persists across restarts, so a newly created track starts at the last applied volume.
     */
    private var lastVolumePollMs: Long = 0L
    /**
     * The -1 starting value means no volume has been seen yet, so the first polled value in [0, 1]
     * is applied and createTrack falls back to full volume.
     */
    private var lastVolume: Float = -1.0f

    /**
     * Runs at most once per STAT_INTERVAL_MS. It drains the shared counters and the per-loop
     * window, then resets them so each log line covers one interval. Rates divide by the nominal
     * 10 s, not by the measured gap.
     */
    private fun maybeLogStats(
        nowLoopMs: Long,
        track: AudioTrack,
        spec: AudioSpecSnapshot,
        window: WriteWindowStats
    ) {
        if (nowLoopMs - lastStatMs < STAT_INTERVAL_MS) return
        lastStatMs = nowLoopMs
        val pullZeroCount = statPullZeroCount.getAndSet(0)
        val pullNegativeCount = statPullNegativeCount.getAndSet(0)
        val writeCount = statWriteCount.getAndSet(0)
        val lastPullOkMs = statLastPullOkMs.get()
        val lastWriteOkMs = statLastWriteOkMs.get()
        // Yields -1 only when the timestamp is still 0; both thread start paths seed it to the
        // current time.
        val pullStalledMs = if (lastPullOkMs > 0) (nowLoopMs - lastPullOkMs) else -1L
        val writeStalledMs = if (lastWriteOkMs > 0) (nowLoopMs - lastWriteOkMs) else -1L

        // Example: 10 writes totalling 50,000,000 ns give an average of 5 ms; the integer
        // divisions truncate.
        val writeAvgMs = if (window.writeTimeSamples > 0) {
            (window.writeTimeSumNs / window.writeTimeSamples) / 1_000_000L
        } else {
            -1L
        }
        val writeMinMs = if (window.writeTimeSamples > 0) (window.writeTimeMinNs / 1_000_000L) else -1L
        val writeMaxMs = if (window.writeTimeSamples > 0) (window.writeTimeMaxNs / 1_000_000L) else -1L
        val writeFps = writeCount / STAT_WINDOW_SECONDS
        val writeBytesPerSec = window.writeBytesTotal / STAT_WINDOW_SECONDS
        val writeFramesPerSec = if (spec.bytesPerFrame > 0) {
            (window.writeBytesTotal / spec.bytesPerFrame) / STAT_WINDOW_SECONDS
        } else {
            -1L
        }

        val playState = track.playState
        // The head position is treated as an unsigned 32-bit counter. Masking the difference
        // handles wraparound: going from 0xFFFFFFF0 to 0x10 gives a delta of 0x20, or 32 frames.
        val head = track.playbackHeadPosition.toLong() and 0xFFFFFFFFL
        val deltaHead = if (window.lastPlaybackHeadFrames >= 0) {
            (head - window.lastPlaybackHeadFrames) and 0xFFFFFFFFL
        } else {
            -1L
        }
        val playFramesPerSec = if (deltaHead >= 0) (deltaHead / STAT_WINDOW_SECONDS) else -1L
        window.lastPlaybackHeadFrames = head

        // An exception from underrunCount is turned into -1. The delta is then reported as -1 for
        // this interval and for the next one.
        val underrunNow = try {
            track.underrunCount
        } catch (_: Throwable) {
            -1
        }
        val underrunDelta = if (underrunNow >= 0 && window.lastUnderrunCount >= 0) {
            underrunNow - window.lastUnderrunCount
        } else {
            -1
        }
        window.lastUnderrunCount = underrunNow

        window.writeTimeSumNs = 0L
        window.writeTimeMinNs = Long.MAX_VALUE
        window.writeTimeMaxNs = 0L
        window.writeTimeSamples = 0L
        window.writeBytesTotal = 0L

        val msg =
            String.format(
                Locale.US,
                "[stat] pullZero=%d pullNegative=%d writeCount=%d writeFps=%d writeBytesPerSec=%d writeFramesPerSec=%d playState=%d playFramesPerSec=%d underrunDelta=%d pullStalledMs=%d writeStalledMs=%d writeAvgMs=%d writeMinMs=%d writeMaxMs=%d",
                pullZeroCount,
                pullNegativeCount,
                writeCount,
                writeFps,
                writeBytesPerSec,
                writeFramesPerSec,
                playState,
                playFramesPerSec,
                underrunDelta,
                pullStalledMs,
                writeStalledMs,
                writeAvgMs,
                writeMinMs,
                writeMaxMs
            )
        // A write gap of 2 s or more raises the line to warning level.
        if (writeStalledMs >= STALLED_WARN_MS) {
            Logging.w(TAG, msg)
        } else {
            Logging.i(TAG, msg)
        }
    }

    private var lastStatMs: Long = 0L
    private val statPullZeroCount = AtomicLong(0)
    private val statPullNegativeCount = AtomicLong(0)
    private val statWriteCount = AtomicLong(0)
    private val statLastPullOkMs = AtomicLong(0)
    private val statLastWriteOkMs = AtomicLong(0)

    /**
     * Normalizes the native result to the byte count, 0, -1, or the capacity-mismatch code, and
     * counts zero and negative pulls for the stats log. The whole buffer is offered, bounded by
     * PULL_TIMEOUT_MS.
     */
    private fun pullOnce(ptr: Long, buf: ByteArray): Int {
        val pulled = SDL.aoutAudioTrackProxyPullPcm(ptr, buf, buf.size, PULL_TIMEOUT_MS)
        when {
            pulled == 0 -> statPullZeroCount.incrementAndGet()
            pulled == PULL_CAPACITY_MISMATCH -> {
                Logging.e(TAG, "[loop] pull capacity mismatch capacity=${buf.size}")
                return PULL_CAPACITY_MISMATCH
            }
            pulled < 0 -> statPullNegativeCount.incrementAndGet()
        }

        if (pulled == 0) return 0
        if (pulled < 0) return -1

        return pulled
    }

    /**
     * Returns an empty string on success. The blocking write can hold the loop until the track has
     * room, which also delays noticing stop() or pause(). Timing stats are updated only when bytes
     * were written.
     */
    private fun writeOnce(track: AudioTrack, buf: ByteArray, size: Int, window: WriteWindowStats): String {
        val t0 = SystemClock.elapsedRealtimeNanos()
        val written = try {
            track.write(buf, 0, size, AudioTrack.WRITE_BLOCKING)
        } catch (t: Throwable) {
            Logging.e(TAG, "[loop] AudioTrack.write failed: $t")
            return "write_exception"
        }
        val dtNs = SystemClock.elapsedRealtimeNanos() - t0

        if (written < 0) {
            Logging.e(TAG, "[loop] AudioTrack.write returned $written")
            return "write_negative"
        }

        if (written > 0) {
            window.writeBytesTotal += written
            window.writeTimeSamples++
            window.writeTimeSumNs += dtNs
            if (dtNs < window.writeTimeMinNs) window.writeTimeMinNs = dtNs
            if (dtNs > window.writeTimeMaxNs) window.writeTimeMaxNs = dtNs
            statWriteCount.incrementAndGet()
        }

        return ""
    }

    /**
     * Owned by a single playout-loop run. Min starts at Long.MAX_VALUE so the first sample sets
     * it, and -1 marks the head and underrun baselines as not yet taken.
     */
    private data class WriteWindowStats(
        var writeTimeSumNs: Long = 0L,
        var writeTimeMinNs: Long = Long.MAX_VALUE,
        var writeTimeMaxNs: Long = 0L,
        var writeTimeSamples: Long = 0L,
        var writeBytesTotal: Long = 0L,
        var lastPlaybackHeadFrames: Long = -1L,
        var lastUnderrunCount: Int = -1,
    )

    /**
     * Only clears running and relies on the audio thread to notice. A blocking write or pull in
     * progress finishes first, and the thread's exit callback then sets STOPPED. Called while
     * STOPPED or STOPPING, it just clears desiredRunning, which cancels a pending respawn.
     */
    fun stop() {
        val ptr = aoutPtr
        if (ptr == 0L) {
            Logging.w(TAG, "[stop] missing aoutPtr")
            return
        }

        controlExecutor.execute {
            // Desired state: stopped (no auto reconnect).
            desiredRunning = false

            Logging.i(TAG, "[stop] aoutPtr=$ptr")
            if (state == ControlState.RUNNING) {
                running = false
                state = ControlState.STOPPING
            }

            // Unblock pause waiters on the audio thread.
            synchronized(pauseLock) {
                pauseLock.notifyAll()
            }

            Logging.i(TAG, "[stop] done")
        }
    }

    /**
     * The flag is set under pauseLock, and the audio thread pauses the track at the top of its
     * next pass.
     */
    fun pause() {
        controlExecutor.execute {
            if (paused) return@execute
            synchronized(pauseLock) {
                paused = true
                pauseLock.notifyAll()
            }
            Logging.i(TAG, "[pause] paused=1")
        }
    }

    fun resume() {
        controlExecutor.execute {
            if (!paused) return@execute
            synchronized(pauseLock) {
                paused = false
                pauseLock.notifyAll()
            }
            Logging.i(TAG, "[pause] paused=0")
        }
    }

    /**
     * Channels were validated as 1 or 2, so anything other than 1 means stereo. Any exception
     * yields null, which runAudioThread treats as fatal_track.
     */
    private fun createTrack(sampleRateHz: Int, channels: Int): AudioTrack? {
        return try {
            val channelConfig = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            val format = AudioFormat.Builder()
                .setSampleRate(sampleRateHz)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(channelConfig)
                .build()

            // Twice the pull buffer, but never below the platform minimum.
            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRateHz,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // Example: a 4096-byte pull buffer with a platform minimum of 3000 gives max(3000,
            // 8192) = 8192 bytes.
            val bufferSizeInBytes = max(minBufferSize, ((buffer?.size ?: minBufferSize) * 2))

            val track = createAudioTrack(format, bufferSizeInBytes)

            val startVolume = if (lastVolume >= 0f) lastVolume else 1.0f
            track?.let {
                try {
                    it.setVolume(startVolume.coerceIn(0f, 1f))
                } catch (_: Throwable) {
                }
            }
            Logging.i(TAG, "[createTrack] success sampleRateHz=$sampleRateHz channels=$channels bufferSizeInBytes=$bufferSizeInBytes")
            track
        } catch (t: Throwable) {
            Logging.e(TAG, "[createTrack] failed: $t")
            null
        }
    }

    private fun createAudioTrack(format: AudioFormat, bufferSizeInBytes: Int): AudioTrack? {
        val attr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        val track = AudioTrack.Builder()
            .setAudioAttributes(attr)
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSizeInBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        // A built track that failed to initialize is released at once so its native resources are
        // not held.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            Logging.e(TAG, "[createTrack] init failed state=${track.state}")
            track.release()
            return null
        }
        return track
    }

    /**
     * The field is cleared after release so applyVolume and later runs never reach a released
     * track.
     */
    private fun releaseTrack() {
        releaseTrack(audioTrackMedia)
        audioTrackMedia = null
    }

    /**
     * Each step is wrapped separately, so a failure in pause or flush still lets release run.
     */
    private fun releaseTrack(track: AudioTrack?) {
        if (track == null) return
        try {
            track.pause()
        } catch (_: Throwable) {
        }
        try {
            track.flush()
        } catch (_: Throwable) {
        }
        try {
            track.release()
        } catch (_: Throwable) {
        }
    }

    /**
     * Clamps to the range AudioTrack accepts; for example, 1.3 becomes 1.0 and -0.2 becomes 0.
     */
    private fun applyVolume(volume: Float) {
        val v = volume.coerceIn(0f, 1f)
        try {
            audioTrackMedia?.setVolume(v)
        } catch (_: Throwable) {
        }
    }

    companion object {
        private const val TAG = "AoutAudioTrackProxy"

        private const val CAPACITY_MISMATCH = -2
        private const val VOLUME_POLL_INTERVAL_MS = 200
        /**
         * Passed to each native pull, bounding how long a pass can wait when no PCM is available.
         */
        private const val PULL_TIMEOUT_MS = 100
        private const val STAT_INTERVAL_MS = 10_000
        /**
         * Long-typed, so the per-second rate divisions in the stats log are done in Long.
         */
        private const val STAT_WINDOW_SECONDS = STAT_INTERVAL_MS / 1000L
        private const val STALLED_WARN_MS = 2000L
        /**
         * Kept distinct from the -1 that pullOnce uses for other negative results, so the loop can
         * tell the two exit reasons apart.
         */
        private const val PULL_CAPACITY_MISMATCH = CAPACITY_MISMATCH
    }
}
