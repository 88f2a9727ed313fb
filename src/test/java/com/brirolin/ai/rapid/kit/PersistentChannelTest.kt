/*
 * Checks two local-link services against RapidCloud: PersistentChannel, a singleton whose state
 * and message callbacks both feed one queue so their order can be asserted, and LanDiscovery,
 * whose found list must follow both each device's LAN flag and its online flag while started. Each
 * test begins with RapidCloud.reset, so devices added in one test never carry over into another.
 */
package com.brirolin.ai.rapid.kit

import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.RapidDevice
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistentChannelTest {
    @Before
    fun forgetDevices() = RapidCloud.reset()

    @Test
    fun channelReportsItsStatesAndBringsMessagesWhileConnected() {
        RapidCloud.addDevice("cam-1")
        // PersistentChannel is a singleton, so it is disconnected before the callbacks are set,
        // and the first queued event is then this test's CONNECTING.
        PersistentChannel.disconnect()
        val events = LinkedBlockingQueue<String>()
        PersistentChannel.setStateCallback { state, reason -> events.add("$state: $reason") }
        PersistentChannel.setMessageCallback { name, payload -> events.add("$name $payload") }
        PersistentChannel.connect()
        assertEquals("CONNECTING: connecting", events.next())
        assertEquals("CONNECTED: connected", events.next())
        assertTrue(PersistentChannel.isConnected)
        // recordEvent returns the event's id, and the message callback must deliver it under the
        // name event.
        val id = RapidCloud.recordEvent("cam-1", "motion", "Motion", 100, 100)
        val message = events.next()!!
        assertTrue(message, message.startsWith("event ") && message.contains(id))
        PersistentChannel.disconnect()
        assertEquals("DISCONNECTED: disconnected by the app", events.next())
        // Clearing both callbacks keeps this test's queue from collecting events from later uses
        // of the singleton.
        PersistentChannel.setStateCallback(null)
        PersistentChannel.setMessageCallback(null)
    }

    @Test
    fun lanDiscoveryFindsTheDevicesOnTheLocalNetworkWhileStarted() {
        for (id in listOf("cam-1", "cam-2", "feeder-1")) {
            RapidCloud.addDevice(id)
            // cam-2 is the only device off the LAN, and feeder-1 is set offline next, so only
            // cam-1 qualifies at start.
            RapidDevice.of(id).onLan = id != "cam-2"
        }
        RapidCloud.device("feeder-1").online = false
        val discovery = LanDiscovery()
        assertEquals(emptyList<String>(), discovery.foundDevices())
        discovery.start()
        assertEquals(listOf("cam-1"), discovery.foundDevices())
        RapidCloud.device("feeder-1").online = true
        // Going online while discovery runs is picked up without a restart; comparing sets avoids
        // relying on the order of found devices.
        assertEquals(setOf("cam-1", "feeder-1"), discovery.foundDevices().toSet())
        discovery.stop()
        assertEquals(emptyList<String>(), discovery.foundDevices())
        discovery.destroy()
    }
}
