/*
 * Exercises Pipe, the link to one device, and the Instruct layers over it. It covers establishing
 * with a token or in LAN mode, raw numbered instructs, standard name and params requests in
 * suspend and callback form, pushed external data, and the codes answered for unestablished pipes,
 * device errors, timeouts and malformed replies. The helpers next and pipeTo are shared with other
 * test files. Once the device goes offline, some cases feed Instruct.onNativeResponse by hand.
 */
package com.brirolin.ai.rapid.kit

import android.os.Looper
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.RapidDevice
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Polls for at most five seconds and answers null on timeout, so a missing event fails an
 * assertion instead of hanging the test.
 */
internal fun <T> BlockingQueue<T>.next(): T? = poll(5, TimeUnit.SECONDS)

/** A pipe to a new device the cloud knows, listened to into states, with the token and establish done. */
internal fun pipeTo(deviceId: String, states: BlockingQueue<PipeState> = LinkedBlockingQueue()): Pipe {
    RapidCloud.addDevice(deviceId)
    // The token is prepared before create so that establish takes the token path; without it,
    // establish ends in TOKEN_NOT_AVAILABLE.
    Pipe.prepareToken(deviceId)
    return Pipe.create(deviceId).apply {
        listen { states.add(it) }
        establish()
        assertEquals(PipeState.ATTEMPTING, states.next())
        assertEquals(PipeState.ESTABLISHED, states.next())
    }
}

@RunWith(RobolectricTestRunner::class)
class PipeTest {
    @Before
    fun forgetDevices() = RapidCloud.reset()

    /**
     * Builds a standard instruct body with params as a quoted string, e.g. standard("get_volume",
     * "") gives the bytes of {"name":"get_volume","params":""}.
     */
    private fun standard(name: String, params: String) = """{"name":"$name","params":"$params"}""".toByteArray()

    @Test
    fun pipeCarriesInstructsAndExternalDataUntilAbolished() = runBlocking {
        val states = LinkedBlockingQueue<PipeState>()
        val pipe = pipeTo("cam-1", states)
        val raw = pipe.instruct(RapidDevice.STANDARD_INSTRUCT, standard("get_volume", ""))
        assertEquals("""{"code":0,"data":{"volume":50,"flags":1}}""", String(raw.data!!))

        val instruct = Instruct.create(pipe)
        val pushes = LinkedBlockingQueue<String>()
        instruct.setExternalDataListener { type, _, data -> pushes.add("$type ${String(data)}") }
        assertEquals(Resp.success("""{"result":0}"""), instruct.requestStandard("feed_pet", """{"serving":2}"""))
        // The device pushes the request back as external data of type 1, with params now a JSON
        // object rather than the string sent.
        assertEquals("""1 {"name":"feed_pet","params":{"serving":2}}""", pushes.next())
        var answer: Resp<String>? = null
        instruct.requestStandard("get_feed_config", "") { answer = it }
        val end = System.currentTimeMillis() + 5000
        // The callback form delivers its answer through the main looper, so the loop idles the
        // Robolectric main looper until the answer comes or five seconds pass.
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals("""{"max_timers":8,"max_servings":10}""", answer?.data)
        instruct.setExternalDataListener(null)
        instruct.requestStandard("play_alarm_sound", "")
        assertEquals(1, RapidDevice.of("cam-1").alarmSoundsPlayed())
        // With the listener cleared, the alarm still plays but nothing is delivered; the short
        // poll confirms no push arrives.
        assertEquals(null, pushes.poll(200, TimeUnit.MILLISECONDS))
        instruct.destroy()

        pipe.abolish()
        assertEquals(PipeState.ABOLISHED, states.next())
        assertFalse(pipe.isEstablished())
        pipe.destroy()
        assertEquals(PipeState.UNDEFINED, pipe.currentState())
    }

    @Test
    fun establishFailsWithoutTokenToOfflineDevicesAndOffTheLan() {
        fun outcome(deviceId: String, setUp: Pipe.() -> Unit): PipeState? {
            val states = LinkedBlockingQueue<PipeState>()
            // setUp runs before listen and establish so it can prepare the token or switch to LAN
            // mode, and each pipe is destroyed once its outcome is read.
            val pipe = Pipe.create(deviceId).apply { setUp(); listen { states.add(it) }; establish() }
            assertEquals(PipeState.ATTEMPTING, states.next())
            return states.next().also { pipe.destroy() }
        }
        assertEquals(PipeState.TOKEN_NOT_AVAILABLE, outcome("nobody") { Pipe.prepareToken("nobody") })
        RapidCloud.addDevice("cam-2").online = false
        assertEquals(PipeState.FAILED, outcome("cam-2") { Pipe.prepareToken("cam-2") })
        RapidCloud.device("cam-2").online = true
        // LAN mode fails for an online device that is off the LAN, and it succeeds without any
        // token once onLan is set.
        assertEquals(PipeState.FAILED, outcome("cam-2") { enableLanMode() })
        RapidDevice.of("cam-2").onLan = true
        assertEquals(PipeState.ESTABLISHED, outcome("cam-2") { enableLanMode() })
    }

    @Test
    fun requestsOnPipeNotEstablishedAnswerTransportUnavailable() = runBlocking {
        RapidCloud.addDevice("cam-3")
        val pipe = Pipe.create("cam-3")
        // All three layers answer code 1; only the raw instruct carries the text not established.
        assertEquals(Resp.error<ByteArray>(1, "not established"), pipe.instruct(RapidDevice.STANDARD_INSTRUCT, null))
        assertEquals(Resp.error<String>(1, ""), Instruct.create(pipe).requestStandard("get_volume", ""))
        assertEquals(Resp.error<VolumeState>(1, ""), InstructStandard.create(pipe).volumeState())
    }

    @Test
    fun deviceAnswersErrorCodesAndInstructParsesResponses() = runBlocking {
        val pipe = pipeTo("cam-4")
        // Instruct number 99 is unknown to the device and answers code 8, the same code a standard
        // request with an unknown name gets.
        assertEquals(8, pipe.instruct(99, null).code)
        val instruct = Instruct.create(pipe)
        assertEquals(Resp.error<String>(8, ""), instruct.requestStandard("get_nothing", ""))
        assertEquals(Resp.error<String>(9, ""), instruct.requestStandard("feed_pet", """{"serving":99}"""))

        RapidCloud.device("cam-4").online = false
        val started = System.currentTimeMillis()
        // With the device offline and a last argument of 1, the call answers code 2 and takes at
        // least 1000 ms.
        assertEquals(2, pipe.instruct(RapidDevice.STANDARD_INSTRUCT, standard("get_volume", ""), 1).code)
        assertTrue(System.currentTimeMillis() - started >= 1000)
        // The device no longer answers: each response below is the native side's, to a new request.
        fun awaitRequest(instruct: Instruct) {
            val end = System.currentTimeMillis() + 5000
            // Waits until Instruct's private pendingCallback, read by reflection, is set, so the
            // hand-fed response arrives while the request is in flight.
            while (ReflectionHelpers.getField<Any?>(instruct, "pendingCallback") == null && System.currentTimeMillis() < end) {
                Thread.sleep(5)
            }
        }
        // A string code is read as a number, missing data gives empty data, a missing code gives
        // -1, and text that isn't JSON gives -999.
        for ((response, expected) in listOf(
            """{"code":"0","data":{"a":1}}""" to Resp.success("""{"a":1}"""),
            """{"code":0}""" to Resp.success(""),
            """{"data":{}}""" to Resp.error(-1, ""),
            "not json" to Resp.error(-999, ""),
        )) {
            val waiting = Instruct.create(pipe)
            val resp = async(Dispatchers.IO) { waiting.requestStandard("get_volume", "") }
            awaitRequest(waiting)
            waiting.onNativeResponse(response)
            waiting.onNativeResponse("""{"code":5}""") // a second response for the same request is dropped
            assertEquals(expected, resp.await())
        }
        // Two requests at once: the second is sent once the first is answered, and each gets its own.
        val both = Instruct.create(pipe)
        val first = async(Dispatchers.IO) { both.requestStandard("get_volume", "") }
        awaitRequest(both)
        val second = async(Dispatchers.IO) { both.requestStandard("get_led", "") }
        // The pause lets the second request start while the first is still unanswered.
        Thread.sleep(100)
        both.onNativeResponse("""{"code":3}""")
        assertEquals(Resp.error<String>(3, ""), withTimeout(5000) { first.await() })
        awaitRequest(both)
        both.onNativeResponse("""{"code":4}""")
        assertEquals(Resp.error<String>(4, ""), second.await())
    }
}
