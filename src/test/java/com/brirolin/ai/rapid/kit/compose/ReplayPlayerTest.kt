/*
 * Drives LocalReplayPlayer and CloudReplayPlayer under Robolectric and reads what they report
 * through two blocking queues. Every render state and every UTS the players emit is queued in
 * arrival order, and the tests take them one at a time with next. The queues are shared fields, so
 * each assertion consumes events, and the expected sequences must match the exact order in which a
 * player produces them. RapidCloud is reset before each test, so devices and videos from another
 * test never leak in.
 */
package com.brirolin.ai.rapid.kit.compose

import android.app.Activity
import com.brirolin.ai.rapid.kit.media.MediaPlayer.RenderState
import com.brirolin.ai.rapid.kit.NEW_YEAR
import com.brirolin.ai.rapid.kit.bindDevice
import com.brirolin.ai.rapid.kit.call
import com.brirolin.ai.rapid.kit.next
import com.brirolin.ai.rapid.kit.pipeTo
import com.brirolin.ai.rapid.kit.signIn
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.RapidDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

/** B14: replay of the SD card's recordings and of the cloud's videos. */
@RunWith(RobolectricTestRunner::class)
class ReplayPlayerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val states = LinkedBlockingQueue<RenderState>()
    private val uts = LinkedBlockingQueue<Long>()

    @Before
    fun forgetDevices() = RapidCloud.reset()

    /**
     * Hooks both callbacks of any BasePlayer to the shared queues and returns the same player, so
     * it can be chained before startOn.
     */
    private fun <P : BasePlayer> P.listened(): P = apply {
        onRenderStateUpdate { states.add(it) }
        onUtsUpdate { uts.add(it) }
    }

    /**
     * Takes one queued state for each expected value, in order, so any extra state in between
     * makes the comparison fail.
     */
    private fun expect(vararg expected: RenderState) = assertEquals(expected.toList(), expected.map { states.next() })

    @Test
    fun localReplayPlaysTheCardsRecordingsPausedResumedSoughtAndSpedUp() {
        // Epoch seconds. The UTS values come back in milliseconds, which is why they are compared
        // against these times 1000.
        val t0 = 1_700_000_000
        val pipe = pipeTo("cam-1")
        RapidDevice.of("cam-1").apply {
            // One recording lasts a second from t0 and the other two seconds from t0 + 5, which
            // leaves the gap the seek below lands in.
            addRecord(t0, 1, 0)
            addRecord(t0 + 5, 2, 0)
        }
        val player = LocalReplayPlayer(activity, "cam-1", pipe).listened().startOn(activity) {
            setupSingleStream()
            setRange(t0, t0 + 10)
        }
        expect(RenderState.BUFFERING, RenderState.STARTED)
        // The first UTS is the start of the range, because a recording begins exactly at t0.
        assertEquals(t0 * 1000L, uts.next())

        player.pause()
        expect(RenderState.PAUSED)
        player.resume()
        // Resuming buffers again before playing, as the first start did.
        expect(RenderState.BUFFERING, RenderState.STARTED)

        player.seek(t0 + 2)
        // Nothing was recorded from t0 + 1 to t0 + 5: the replay goes on at t0 + 5.
        assertEquals((t0 + 5) * 1000L, generateSequence { uts.next() }.first { it >= (t0 + 2) * 1000L })
        val spedUp = System.currentTimeMillis()
        player.speed = ReplaySpeed.X8
        // Drains every state, including any buffering after the seek, until playback reaches the
        // end of the range.
        while (states.next() != RenderState.COMPLETED) continue
        // The two seconds recorded from t0 + 5 take a quarter of a second at eight times the speed.
        assertTrue(System.currentTimeMillis() - spedUp < 2000)
        player.destroy()
    }

    @Test
    fun cloudReplayPlaysADaysVideoPassingOverMissingChunksAndFailsToRetrieveAnUnknownOne() {
        signIn("jo@example.com")
        bindDevice("cam-1", "Kitchen")
        RapidCloud.recordVideo("cam-1", NEW_YEAR, NEW_YEAR + 1, "motion", emptyList())
        val events = LinkedBlockingQueue<String>()
        fun CloudReplayPlayer.reported() = listened().apply {
            onChunkNotFound { events.add("not found $it") }
            onDownloadComplete { events.add("complete") }
            onRetrieveError { events.add("error $it") }
        }
        val player = CloudReplayPlayer(activity, "cam-1").reported()
        // Lists the day's cloud videos through the player and takes the only one, which was
        // recorded with no chunk files.
        val video = call { player.listRecords("2025-01-01") }.data!!.list.single()
        // The range starts a second before the video and ends a second after it.
        player.startOn(activity) {
            setupSingleStream()
            prepare(video.startTimestampSecond - 1, video.endTimestampSecond + 1, video.storageId)
            speed = ReplaySpeed.X8
        }
        // The second before the video has no chunk, so it is reported first. Events have their own
        // queue, so their order is checked apart from the render states.
        assertEquals("not found ${NEW_YEAR - 1}", events.next())
        expect(RenderState.BUFFERING, RenderState.STARTED)
        assertEquals(NEW_YEAR * 1000L, uts.next())
        // After the played second, the chunk past the end is reported missing and then the
        // download completes.
        assertEquals(listOf("not found ${NEW_YEAR + 1}", "complete"), listOf(events.next(), events.next()))
        expect(RenderState.COMPLETED)
        player.destroy()

        val unknown = CloudReplayPlayer(activity, "cam-1").reported().startOn(activity) {
            setupSingleStream()
            prepare(NEW_YEAR, NEW_YEAR + 1, "oss-unknown")
        }
        // An unknown storage id fails the retrieval with the cloud's not-found code.
        assertEquals("error ${RapidCloud.NOT_FOUND}", events.next())
        unknown.destroy()
    }
}
