/*
 * Checks LivePlayer on a camera from pipeTo: its render states, frame capture, switching to HD,
 * recording and muting. startOn and eventually are shared with PlayerRulesTest, and startOn runs
 * setup, attach, surface availability and start in the order a host app would.
 */
package com.brirolin.ai.rapid.kit.compose

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.widget.FrameLayout
import com.brirolin.ai.rapid.kit.media.MediaPlayer.RenderState
import com.brirolin.ai.rapid.kit.next
import com.brirolin.ai.rapid.kit.pipeTo
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlinx.coroutines.runBlocking
import java.util.concurrent.LinkedBlockingQueue

/** Waits up to five seconds for value to answer something that isn't null. */
internal fun <T> eventually(value: () -> T?): T {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        // Returns as soon as value is non-null, so callers turn an unmet condition into null with
        // takeIf.
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("nothing came in time")
}

/** The player set up on an activity, attached, its surface made available by the host, started. */
internal fun <P : BasePlayer> P.startOn(activity: Activity, setup: P.() -> Unit = { setupSingleStream() }): P = apply {
    setup()
    val container = FrameLayout(activity)
    activity.setContentView(container)
    attach(container)
    (texture() as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
    start()
}

/** B13: live view from a bound camera. */
@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {
    @Before
    fun forgetDevices() = RapidCloud.reset()

    @Test
    fun livePlayerShowsTheCameraSwitchesQualityCapturesRecordsAndMutes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val states = LinkedBlockingQueue<RenderState>()
        val player = LivePlayer(activity, "cam-1", pipeTo("cam-1")).apply { onRenderStateUpdate { states.add(it) } }
        player.startOn(activity)
        assertEquals(listOf(RenderState.BUFFERING, RenderState.STARTED), listOf(states.next(), states.next()))

        // inJustDecodeBounds makes decodeFile read only the captured image's width and height into
        // the options.
        fun capturedSize() = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(player.captureToFile(), this)
        }.let { it.outWidth to it.outHeight }
        assertEquals(640 to 360, capturedSize())
        val qualities = runBlocking { player.getLiveStream()!!.quality() }.data!!
        assertEquals(1, qualities.first { it.label == "HD" }.value)
        player.highQuality()
        // After switching to HD, a key frame is requested and the capture is polled until it is
        // 1920 by 1080.
        player.getLiveStream()!!.requestKeyFrame()
        assertEquals(1, player.currentQuality())
        eventually { capturedSize().takeIf { it == 1920 to 1080 } }

        assertTrue(player.startRecord())
        // Recording runs until at least 200 ms are counted before it is stopped, and the file must
        // then be non-empty.
        eventually { player.recordDurationMs().takeIf { it >= 200 } }
        val recording = File(player.stopRecordToFile()!!)
        assertTrue(recording.length() > 0)

        player.isMute = true
        assertTrue(player.isMute)
        player.isMute = false
        assertFalse(player.isMute)
        player.stop()
        // After stop, the stream object still exists but is no longer started.
        assertFalse(player.getLiveStream()!!.isStarted)
        player.destroy()
    }
}
