/*
 * Checks rules common to the players: only replay players accept a speed, and the setup chosen
 * (single, dual or triple stream) decides which channel each texture and capture reads. The
 * activity is built per test instance, and each test starts with RapidCloud.reset.
 */
package com.brirolin.ai.rapid.kit.compose

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.brirolin.ai.rapid.kit.media.MediaPlayer.RenderState
import com.brirolin.ai.rapid.kit.pipeTo
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** The rules the players rest on: their speed and how they set up their streams. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun forgetDevices() = RapidCloud.reset()

    @Test
    fun onlyReplayPlayersTakeASpeedAndKeepItBeforeTheirStreamExists() {
        val live = LivePlayer(activity, "cam-1", pipeTo("cam-1"))
        // Setting speed on a live player throws and leaves it at X1.
        assertThrows(UnsupportedOperationException::class.java) { live.speed = ReplaySpeed.X2 }
        assertEquals(ReplaySpeed.X1, live.speed)
        val local = LocalReplayPlayer(activity, "cam-1", pipeTo("cam-1")).apply { speed = ReplaySpeed.X4 }
        val cloud = CloudReplayPlayer(activity, "cam-1").apply { speed = ReplaySpeed.X8 }
        // Both replay players keep the speed set before they were ever started.
        assertEquals(ReplaySpeed.X4 to ReplaySpeed.X8, local.speed to cloud.speed)
    }

    @Test
    fun playersReadTheirChannelsFromTheStreamsTheSetupChose() {
        // The camera has two lenses: channels 0 and 1 of a live stream.
        val player = LivePlayer(activity, "cam-1", pipeTo("cam-1"))
        assertEquals(RenderState.BUFFERING, player.state())
        // Calling start before any setup or attach leaves the player with no texture.
        player.start()
        assertNull(player.texture())

        player.startOn(activity) { setupTripleStream() }
        // After a triple setup, calling setupSingleStream still leaves a third texture, while
        // index 3 is null.
        player.setupSingleStream()
        assertNotNull(player.texture(2))
        assertNull(player.texture(3))
        eventually { player.captureToFile(1) }
        // The third player reads channel 2, which the camera hasn't got.
        assertNull(player.captureToFile(2))
        // destroy drops the textures, so the same player can then be set up in another mode.
        player.destroy()
        assertNull(player.texture())

        // In dual mode the second player reads channel 1 of a secondary stream of its own.
        player.startOn(activity) { setupDualStream() }
        eventually { player.captureToFile(1) }
        // Dual mode gives two textures, so index 2 is null.
        assertNull(player.texture(2))
        player.destroy()
    }

    @Test
    fun attachFromAWorkerThreadChangesTheViewsOnTheUiThread() {
        val player = LivePlayer(activity, "cam-1", pipeTo("cam-1")).apply { setupSingleStream() }
        val container = FrameLayout(activity).apply { addView(View(activity)) }
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()
        // attach is called from a worker thread; once the main looper runs, the player's texture
        // is the container's only child, replacing the view it held.
        Executors.newSingleThreadExecutor().submit { player.attach(container) }.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(player.texture()), List(container.childCount) { container.getChildAt(it) })
        player.destroy()
    }
}
