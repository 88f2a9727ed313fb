/*
 * Feeds packets straight into a RelayStream and watches the MediaPlayer prepared on its provider
 * 0. Render states go to one queue, and every buffer the player writes to Robolectric's
 * ShadowAudioTrack goes to another. The field initializer builds the player, gives it a surface,
 * prepares it and starts it, so each test begins with a running player and only sends packets.
 * After each test, the player is released first and then the relay.
 */
package com.brirolin.ai.rapid.kit.media

import android.app.Activity
import android.graphics.SurfaceTexture
import com.brirolin.ai.rapid.kit.media.MediaPlayer.RenderState
import com.brirolin.ai.rapid.kit.standin.MediaSource
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** B15: packets enqueued on a relay stream reach the player prepared on its provider. */
@RunWith(RobolectricTestRunner::class)
class RelayStreamTest {
    private val written = LinkedBlockingQueue<ByteArray>()
    private val states = LinkedBlockingQueue<RenderState>()
    private val relay = RelayStream.create("cam-1")
    private val player = MediaPlayer.create(Robolectric.buildActivity(Activity::class.java).setup().get()).apply {
        // Registered before start, so no audio write can be missed.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.add(data) }
        // The host makes the view's surface available.
        texture().surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        setRenderStateListener { states.add(it) }
        prepare(relay.getProvider(0))
        start()
    }

    @After
    fun release() {
        player.release()
        relay.release()
    }

    /**
     * The UTC timestamp is a fixed epoch millisecond plus pts, so the player's UTS can be checked
     * against the pts.
     */
    private fun send(codec: Int, data: ByteArray, pts: Long, last: Boolean = false) = relay.enqueue(Packet().apply {
        buffer = data; codecId = codec; timestamp = pts; utcTimestamp = 1_700_000_000_000 + pts; isFinalPacket = last
    })

    @Test
    fun packetsEnqueuedReachThePlayerOnItsProvider() {
        send(Packet.CODEC_AVC, MediaSource.videoFrame(true, 320, 240, 100), 40)
        send(Packet.CODEC_G711A, ByteArray(160) { 0x55 }, 40)
        // The packet flagged as final is what ends playback with COMPLETED.
        send(Packet.CODEC_AVC, MediaSource.videoFrame(false, 0, 0, 100), 80, last = true)

        assertEquals(listOf(RenderState.BUFFERING, RenderState.STARTED, RenderState.COMPLETED),
            List(3) { states.poll(2, TimeUnit.SECONDS) })
        assertEquals(320 to 240, player.getPixelWidth() to player.getPixelHeight())
        // The fixed base plus the last packet's pts of 80.
        assertEquals(1_700_000_000_080, player.getUts())
        // 160 A-law bytes decode to 160 16-bit samples, which is 320 bytes of PCM.
        assertEquals(320, written.poll(2, TimeUnit.SECONDS)!!.size)
    }

    @Test
    fun audioProxyWritesPulledPcmInOrderHoldsWhilePausedAndRestarts() {
        // A-law 0xD5 is PCM 8 and 0x55 is -8: two 20 ms buffers of each.
        send(Packet.CODEC_G711A, ByteArray(320) { 0xD5.toByte() } + ByteArray(320) { 0x55 }, 0)
        // Builds 160 little-endian samples of v, with the low byte at even indexes and v shr 8 at
        // odd ones, so -8 gives a high byte of 0xFF.
        val pcm = { v: Int -> ByteArray(320) { if (it % 2 == 0) v.toByte() else (v shr 8).toByte() } }
        // The 640 bytes come out as four writes of 320 bytes, with the PCM 8 buffers before the -8
        // ones.
        listOf(8, 8, -8, -8).forEach { assertArrayEquals(pcm(it), written.poll(2, TimeUnit.SECONDS)) }

        player.pause()
        send(Packet.CODEC_G711A, ByteArray(160) { 0xD5.toByte() }, 40)
        // Nothing is written during 300 ms of pause. The packet is held rather than dropped,
        // because resume then writes it.
        assertNull(written.poll(300, TimeUnit.MILLISECONDS))
        player.resume()
        assertArrayEquals(pcm(8), written.poll(2, TimeUnit.SECONDS))

        player.stop()
        // After stop and start, the same relay keeps feeding the player.
        player.start()
        send(Packet.CODEC_G711A, ByteArray(160) { 0x55 }, 80)
        assertArrayEquals(pcm(-8), written.poll(2, TimeUnit.SECONDS))
    }
}
