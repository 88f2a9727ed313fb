/*
 * Captures mono 16-bit PCM from the microphone with AudioRecord and hands each filled buffer to
 * native code through nativeOnPcm, tagged with the handle bound by attachNative. attachNative must
 * supply a nonzero handle before start does anything. start checks its inputs, builds and starts
 * the record under lock, then spawns a daemon audio-priority thread. That thread reads until
 * running clears or audioRecord no longer refers to its own record, and then stops and releases
 * that record itself. stop clears running under lock, stops the record outside the lock, joins for
 * up to a second, and then clears the fields only if they still hold the same objects.
 */
package com.brirolin.ai.rapid.kit.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.brirolin.ai.rapid.kit.Logging

/**
 * Android 侧音频采集代理，使用 [AudioRecord] 采集 PCM 并通过 JNI 送入 native。
 */
class AinAudioRecordProxy {
    /**
     * The capture loop reads this on every buffer, so rebinding while running sends later PCM to
     * the new handle.
     */
    @Volatile
    private var nativeHandle: Long = 0L

    @Volatile
    private var running = false

    /**
     * Read by the capture loop too: a loop whose record is no longer this one ends, so a start made
     * while stop waits for the old thread does not keep that thread running.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Guards the start and stop transitions; thread is written only while holding it.
     */
    private val lock = Any()

    fun attachNative(handle: Long) {
        // A zero handle is rejected and any earlier binding is kept.
        if (handle == 0L) {
            Logging.e(TAG, "[attachNative] invalid handle=$handle")
            return
        }
        val old = nativeHandle
        // Rebinding to a different handle is allowed; it is only logged.
        if (old != 0L && old != handle) {
            Logging.w(TAG, "[attachNative] overwrite old=$old new=$handle")
        }
        nativeHandle = handle
        Logging.i(TAG, "[attachNative] bound nativeHandle=$nativeHandle")
    }

    fun start(sampleRateHz: Int) {
        synchronized(lock) {
            if (running) {
                Logging.w(TAG, "[start] already running nativeHandle=$nativeHandle")
                return
            }
            if (nativeHandle == 0L) {
                Logging.e(TAG, "[start] missing nativeHandle")
                return
            }

            if (sampleRateHz <= 0) {
                Logging.e(TAG, "[start] invalid sampleRateHz=$sampleRateHz nativeHandle=$nativeHandle")
                return
            }

            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT
            // getMinBufferSize returns a negative error code for an unsupported rate or format,
            // which the check below catches.
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRateHz, channelConfig, audioFormat)
            if (minBufferSize <= 0) {
                Logging.e(TAG, "[start] invalid minBufferSize=$minBufferSize nativeHandle=$nativeHandle")
                return
            }

            // The internal buffer is twice the minimum, while each read asks for one minimum-sized
            // chunk; for example, a minimum of 3840 gives 7680 bytes.
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRateHz,
                channelConfig,
                audioFormat,
                minBufferSize * 2
            )
            // An uninitialized record must still be released to free its native resources.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                Logging.e(TAG, "[start] AudioRecord init failed nativeHandle=$nativeHandle")
                record.release()
                return
            }

            try {
                record.startRecording()
            } catch (e: Throwable) {
                Logging.e(TAG, "[start] AudioRecord.startRecording failed nativeHandle=$nativeHandle: ${Log.getStackTraceString(e)}")
                record.release()
                return
            }

            // running and audioRecord are set only after startRecording succeeds, so a failed
            // start leaves the proxy stopped and free to retry.
            running = true
            audioRecord = record
            Logging.i(TAG, "[start] started nativeHandle=$nativeHandle sampleRateHz=$sampleRateHz minBufferSize=$minBufferSize")

            val buffer = ByteArray(minBufferSize)
            val t = Thread {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                var lastStatTime = SystemClock.elapsedRealtime()
                var totalRead: Long = 0
                var totalCalls: Long = 0
                try {
                    // The identity check ends this loop once a later start installs a different
                    // record, even though running is true again.
                    while (running && audioRecord === record) {
                        // Blocking read; it returns a byte count or a negative error code, and a
                        // result of zero is skipped without logging.
                        val n = record.read(buffer, 0, buffer.size)
                        if (n > 0) {
                            totalCalls += 1
                            totalRead += n.toLong()
                            // The buffer is reused by the next read as soon as this call returns,
                            // and only the first n bytes are valid.
                            nativeOnPcm(nativeHandle, buffer, n)
                        } else if (n != 0) {
                            Logging.w(TAG, "[loop] AudioRecord.read failed nativeHandle=$nativeHandle read=$n")
                        }

                        val now = SystemClock.elapsedRealtime()
                        // Counters cover roughly five-second windows; at 16000 Hz mono 16-bit that
                        // is about 32000 bytes per second, so around 160000 readBytes per log.
                        if (now - lastStatTime >= 5000) {
                            Logging.i(TAG, "[loop] nativeHandle=$nativeHandle sampleRateHz=$sampleRateHz readCalls=$totalCalls readBytes=$totalRead")
                            lastStatTime = now
                            // 每个统计周期重新计数
                            totalCalls = 0
                            totalRead = 0
                        }
                    }
                } finally {
                    // The thread owns release of its record; stop only stops it, so release
                    // happens exactly here.
                    try {
                        record.stop()
                    } catch (_: Throwable) {
                    }
                    try {
                        record.release()
                    } catch (_: Throwable) {
                    }
                }
            }.apply {
                name = "rapid-ain-audio-record"
                isDaemon = true
                start()
            }
            thread = t
        }
    }

    fun stop() {
        val record: AudioRecord?
        val t: Thread?
        synchronized(lock) {
            if (!running) {
                Logging.w(TAG, "[stop] not running nativeHandle=$nativeHandle")
                return
            }
            /**
             * Clearing running under the lock lets a new start proceed as soon as this block
             * exits, while the old thread may still be winding down.
             */
            running = false
            record = audioRecord
            t = thread
        }

        try {
            // Stopping outside the lock unblocks a read waiting in the capture thread so it can
            // see the cleared flag.
            record?.stop()
        } catch (e: Throwable) {
            Logging.e(TAG, "[stop] AudioRecord.stop failed nativeHandle=$nativeHandle: ${Log.getStackTraceString(e)}")
        }

        try {
            // Waits at most 1000 ms; if the thread has not ended, stop returns anyway and the
            // thread still releases the record when it exits.
            t?.join(1000)
        } catch (e: Throwable) {
            Logging.w(TAG, "[stop] thread join interrupted nativeHandle=$nativeHandle: ${Log.getStackTraceString(e)}")
        }

        synchronized(lock) {
            // Clears the fields only if no start has replaced them in the meantime.
            if (audioRecord === record) {
                audioRecord = null
            }
            if (thread === t) {
                thread = null
            }
        }
        Logging.i(TAG, "[stop] stopped nativeHandle=$nativeHandle")
    }

    companion object {
        private const val TAG = "AinAudioRecordProxy"

        @JvmStatic
        private external fun nativeOnPcm(nativeHandle: Long, data: ByteArray, size: Int)
    }
}
