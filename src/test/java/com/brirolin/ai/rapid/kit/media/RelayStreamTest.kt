package com.brirolin.ai.rapid.kit.media

import android.app.Activity
import android.graphics.SurfaceTexture
import com.brirolin.ai.rapid.kit.media.MediaPlayer.RenderState
import com.brirolin.ai.rapid.kit.standin.MediaSource
import org.junit.Assert.assertEquals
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
    @Test
    fun packetsEnqueuedReachThePlayerOnItsProvider() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val written = LinkedBlockingQueue<Int>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.add(data.size) }
        val relay = RelayStream.create("cam-1")
        val player = MediaPlayer.create(activity)
        player.texture().surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        val states = LinkedBlockingQueue<RenderState>()
        player.setRenderStateListener { states.add(it) }
        player.prepare(relay.getProvider(0))
        player.start()

        fun packet(codec: Int, data: ByteArray, pts: Long, last: Boolean = false) = Packet().apply {
            buffer = data; codecId = codec; timestamp = pts; utcTimestamp = 1_700_000_000_000 + pts; isFinalPacket = last
        }
        relay.enqueue(packet(Packet.CODEC_AVC, MediaSource.videoFrame(true, 320, 240, 100), 40))
        relay.enqueue(packet(Packet.CODEC_G711A, ByteArray(160) { 0x55 }, 40))
        relay.enqueue(packet(Packet.CODEC_AVC, MediaSource.videoFrame(false, 0, 0, 100), 80, last = true))

        assertEquals(listOf(RenderState.BUFFERING, RenderState.STARTED, RenderState.COMPLETED),
            List(3) { states.poll(2, TimeUnit.SECONDS) })
        assertEquals(320 to 240, player.getPixelWidth() to player.getPixelHeight())
        assertEquals(1_700_000_000_080, player.getUts())
        assertEquals(320, written.poll(2, TimeUnit.SECONDS))
        player.release()
        relay.release()
    }
}
