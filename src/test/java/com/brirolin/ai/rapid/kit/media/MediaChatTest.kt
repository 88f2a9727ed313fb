/*
 * Checks that MediaChat records from the microphone at the requested sample rate, encodes what it
 * hears and sends it over a pipe until it is stopped. Robolectric's ShadowAudioRecord acts as the
 * microphone and returns a fixed 16-bit sample in every read. ShadowMediaChat collects, for each
 * device, the bytes that device would play. The calls run in the order start, stop, destroy.
 */
package com.brirolin.ai.rapid.kit.media

import com.brirolin.ai.rapid.kit.compose.eventually
import com.brirolin.ai.rapid.kit.next
import com.brirolin.ai.rapid.kit.pipeTo
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.ShadowMediaChat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.LinkedBlockingQueue

/** B15: talk over a pipe, from the phone's microphone to the device's speaker. */
@RunWith(RobolectricTestRunner::class)
class MediaChatTest {
    @Before
    fun forgetDevices() = RapidCloud.reset()

    @Test
    fun talkSendsWhatTheMicrophoneHearsToTheDeviceUntilStopped() {
        val rates = LinkedBlockingQueue<Int>()
        // Each AudioRecord the chat opens reports its rate here, so the test sees the rate that
        // was actually configured.
        ShadowAudioRecord.setSourceProvider { record ->
            rates.add(record.sampleRate)
            // The microphone hears PCM 8 in every sample, 0xD5 in A-law, in 10 ms reads.
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    Thread.sleep(10)
                    // Little-endian 16-bit samples: the low byte is 8 and the high byte is 0.
                    for (i in offset until offset + size) data[i] = if ((i - offset) % 2 == 0) 8 else 0
                    return size
                }
            }
        }
        val chat = MediaChat.create(pipeTo("talk-cam"), sampleRate = MediaChat.AudioSampleRate.RATE_16K)
        chat.start()
        assertTrue(chat.isStarted())
        assertEquals(16000, rates.next())
        // Waits for at least 1000 bytes, so that several reads have gone through the encoder.
        val heard = eventually { ShadowMediaChat.heard("talk-cam").takeIf { it.size >= 1000 } }
        assertTrue(heard.all { it == 0xD5.toByte() })

        chat.stop()
        assertFalse(chat.isStarted())
        // Stopping must take effect by the time stop returns. The count taken right after stop
        // must not change during the 50 ms that would otherwise hold about five more reads.
        val played = ShadowMediaChat.heard("talk-cam").size
        Thread.sleep(50)
        assertEquals(played, ShadowMediaChat.heard("talk-cam").size)
        chat.destroy()
    }
}
