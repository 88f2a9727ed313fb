/*
 * Checks binding, device specs and firmware upgrades against RapidCloud, with one account signed
 * in before every test. BindingStatePolling and FirmwareStatePolling run on the main looper. The
 * tests move Robolectric's clock forward with idleFor to reach their timeouts, and use waitUntil
 * for answers that arrive on other threads. Two tests hold the RapidCloud class lock, so a request
 * already under way cannot be answered until after stop. That shows a late answer reports nothing.
 * Single-device spec queries are checked to come from the batch answers.
 */
package com.brirolin.ai.rapid.kit.service

import android.os.Looper
import com.brirolin.ai.rapid.kit.Ret
import com.brirolin.ai.rapid.kit.binding.BindingStatePolling
import com.brirolin.ai.rapid.kit.bindDevice
import com.brirolin.ai.rapid.kit.NEW_YEAR
import com.brirolin.ai.rapid.kit.call
import com.brirolin.ai.rapid.kit.signIn
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceServicesTest {
    @Before
    fun signedIn() {
        RapidCloud.reset()
        signIn("finn@example.com")
    }

    /**
     * Device names of the account, in the order the cloud returns them.
     */
    private fun names() = call { SpecService.devicePrimaryByPage() }.data!!.list.map { it.deviceName }

    /**
     * Moves the main looper's clock ahead and runs every task that falls due in that time.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aDeviceThatPresentedThePreBindTokenIsBound() {
        // The pre-bind token goes into the Wi-Fi profile given to the device. Until some device
        // presents the token, its status names no device.
        val token = call { BindingService.token() }.data!!.token!!
        val profile = BindingService.profile("HomeWifi", "wifi-pw", token)
        assertTrue(profile.contains(token) && profile.contains("HomeWifi"))
        // The QR code bitmap is 200 pixels wide.
        assertEquals(200, BindingService.qrcode(profile)!!.width)
        assertNull(call { BindingService.status(token) }.data!!.deviceId)
        RapidCloud.addDevice("cam-1")
        RapidCloud.addDevice("cam-2")
        assertTrue(RapidCloud.presentBindToken("cam-1", token))
        assertEquals("cam-1", call { BindingService.status(token) }.data!!.deviceId)

        // cam-2 never presented the token, so binding it with mustActived gets conflict. The
        // MODE_4G call without that flag succeeds, and an unknown device gets not found.
        assertTrue(call { BindingService.bind("cam-1", "Kitchen", mustActived = true) }.success)
        assertEquals(RapidCloud.CONFLICT, call { BindingService.bind("cam-2", "Hall", mustActived = true) }.code)
        assertTrue(call { BindingService.bind("cam-2", "Hall", bindingMode = BindingMode.MODE_4G) }.success)
        assertEquals(RapidCloud.NOT_FOUND, call { BindingService.bind("cam-9", "Attic") }.code)
        assertEquals(listOf("Kitchen", "Hall"), names())
        assertTrue(call { BindingService.unbind("cam-1") }.success)
        assertEquals(listOf("Hall"), names())
        assertEquals(RapidCloud.NOT_FOUND, call { BindingService.status("no-such-token") }.code)
    }

    /** Runs the main looper for half a second, for answers under way to come in. */
    private fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    @Test
    fun bindingStatePollingNamesTheDeviceOrTimesOut() {
        // Each listener call is kept as success, code, message and device id, so the whole report
        // can be compared in one step.
        val results = mutableListOf<List<Any?>>()
        /** Polls for a new token, which the device presents first when there is one. */
        fun poll(device: String? = null): BindingStatePolling {
            val token = call { BindingService.token() }.data!!.token!!
            // The device is added and presents the token before polling starts, so the first poll
            // can already find it.
            device?.let { RapidCloud.addDevice(it); RapidCloud.presentBindToken(it, token) }
            return BindingStatePolling.create(token).apply {
                setListener { success, code, message, deviceId -> results.add(listOf(success, code, message, deviceId)) }
                start()
            }
        }
        poll()
        // Ninety seconds of looper time covers the polling's whole run, and the only report is the
        // timeout, with no device.
        idleFor(90)
        assertEquals(listOf(listOf(false, BindingStatePolling.ERROR_TIMEOUT, "timeout", null)), results)

        results.clear()
        poll("cam-3")
        // The success arrives on another thread. Idling another ninety seconds afterwards shows
        // that no timeout follows it.
        waitUntil { results.isNotEmpty() }
        idleFor(90)
        assertEquals(listOf(listOf(true, 0, null, "cam-3")), results)

        // A request under way when the polling stops reports nothing.
        results.clear()
        poll("cam-4").apply {
            synchronized(RapidCloud::class.java) { // the cloud answers once the polling has stopped
                // Idling sends the first request, whose answer blocks on the lock held here until
                // stop has run.
                shadowOf(Looper.getMainLooper()).idle()
                stop()
            }
        }
        // Gives the blocked answer time to arrive and be dropped.
        settle()
        assertEquals(listOf<List<Any?>>(), results)
    }

    @Test
    fun theAccountsDevicesAnswerTheirSpecs() {
        bindDevice("cam-1", "Kitchen")
        // The cloud's record of the second device gets a low, charging battery and SIM data. The
        // first device keeps the defaults.
        val hall = bindDevice("cam-2", "Hall").apply { battery = 12; charging = true; iccid = "8986001"; carrier = "CMCC" }
        assertTrue(call { SpecService.deviceRename("cam-1", "Porch") }.success)
        assertEquals(RapidCloud.NOT_FOUND, call { SpecService.deviceRename("cam-9", "Attic") }.code)
        assertEquals(listOf("Porch", "Hall"), names())
        assertEquals("Hall", call { SpecService.devicePrimary("cam-2") }.data!!.deviceName)

        assertTrue(call { SpecService.deviceUpdateTimezone("cam-1", "2025-01-01 10:00:00", "GMT+09:00,Asia/Tokyo") }.success)
        val zones = call { SpecService.deviceTimezoneList(listOf("cam-1", "cam-2")) }.data!!
        // The second device keeps the zone the cloud gives by default.
        assertEquals(listOf("GMT+09:00,Asia/Tokyo", "GMT+08:00,Asia/Shanghai"), listOf(zones["cam-1"]!!.timezone, zones["cam-2"]!!.timezone))

        val battery = call { SpecService.deviceBatteryStatusList(listOf("cam-1", "cam-2")) }.data!!
        // The untouched device answers the defaults of 100 and two false flags.
        assertEquals(mapOf("cam-1" to BatteryStatus(100, false, false), "cam-2" to BatteryStatus(12, true, true)), battery)
        RapidCloud.setOnline(hall.id, false)
        val online = call { SpecService.deviceOnlineStatusList(listOf("cam-1", "cam-2")) }.data!!
        assertEquals(listOf(true, false), listOf(online["cam-1"]!!.isOnline, online["cam-2"]!!.isOnline))
        // offlineAt is set once the device has gone offline.
        assertTrue(online["cam-2"]!!.offlineAt > 0)

        RapidCloud.recordEvent("cam-1", "motion", "Motion", NEW_YEAR, NEW_YEAR + 5)
        // The thumbnail time is the start of the device's recorded event.
        assertEquals(NEW_YEAR, call { SpecService.deviceThumbnail("cam-1") }.data!!.updateAt)
        assertEquals("8986001", call { SpecService.deviceIccId("cam-2") }.data!!.iccId)
        assertEquals(SimData("8986001", "CMCC"), call { SpecService.simCardInfo("8986001") }.data)
    }

    @Test
    fun aSingleDeviceQueryIsTakenFromTheBatchAnswer() {
        bindDevice("cam-1", "Kitchen")
        assertEquals(BatteryStatus(100, false, false), call { SpecService.deviceBatteryStatus("cam-1") }.data)
        val unknown = call { SpecService.deviceBatteryStatus("cam-9") }
        // A device missing from the batch answer fails, with a message that names the device.
        assertEquals(listOf<Any?>(false, "No response for cam-9"), listOf(unknown.success, unknown.message))
        // A device without a SIM card is answered as null, which the batch drops.
        assertEquals(listOf<Any?>(-1, "No response for cam-1"), call { SpecService.deviceIccId("cam-1") }.let { listOf(it.code, it.message) })
        // devicePrimary for an unknown device yields an empty Primary instead of a failure.
        assertEquals(Primary(), call { SpecService.devicePrimary("cam-9") }.data)
    }

    @Test
    fun aFirmwareUpgradeIsPolledToItsTargetVersion() {
        val device = bindDevice("cam-1", "Kitchen")
        RapidCloud.releaseFirmware(device.model, "1.1.0", "Quieter motor")
        val version = call { FirmwareService.queryCurrentVersion("cam-1") }.data!!
        // A freshly bound device runs 1.0.0 and sees the released version together with its note.
        assertEquals(listOf("1.0.0", "1.1.0", "Quieter motor"), listOf(version.current!!.version, version.available!!.version, version.available!!.desc))
        assertEquals(RapidCloud.NOT_FOUND, call { FirmwareService.performUpgrade("cam-1", "9.9.9") }.code)
        assertTrue(call { FirmwareService.performUpgrade("cam-1", "1.1.0") }.success)
        assertEquals(1, call { FirmwareService.queryUpgradeStatus("cam-1") }.data!!.status)

        val results = mutableListOf<Ret>()
        FirmwareStatePolling.create("cam-1", "1.1.0").apply { listen { results.add(it) }; start() }
        // The cloud finishes the upgrade after UPGRADE_SECONDS, so idling that long lets the
        // poller see the target version.
        idleFor(RapidCloud.UPGRADE_SECONDS.toLong())
        waitUntil { results.isNotEmpty() }
        assertEquals(Ret.success(), results[0])
        assertEquals("1.1.0", call { FirmwareService.queryUpgradeStatus("cam-1") }.data!!.currentVersion)
        // Once the device is upgraded, nothing newer is available.
        assertNull(call { FirmwareService.queryCurrentVersion("cam-1") }.data!!.available)
    }

    @Test
    fun firmwareStatePollingTimesOutShortOfTheTarget() {
        bindDevice("cam-1", "Kitchen")
        val polling = FirmwareStatePolling.create("cam-1", "2.0.0")
        // A 9-second duration is refused with IllegalArgumentException, while 30 is accepted.
        assertThrows(IllegalArgumentException::class.java) { polling.setPollingDuration(9) }
        val results = mutableListOf<Ret>()
        polling.apply { setPollingDuration(30); listen { results.add(it) }; start() }
        idleFor(30)
        // The device stays on 1.0.0, so after 30 seconds the only report is the -1001 timeout.
        assertEquals(listOf(Ret.error(-1001, "timeout")), results)

        // A check under way when the polling stops reports nothing, though it finds the version.
        results.clear()
        FirmwareStatePolling.create("cam-1", "1.0.0").apply {
            listen { results.add(it) }
            synchronized(RapidCloud::class.java) {
                // start schedules the check, idle sends it, and its answer blocks on the lock
                // until stop has run.
                start()
                shadowOf(Looper.getMainLooper()).idle()
                stop()
            }
        }
        settle()
        assertEquals(listOf<Ret>(), results)
    }
}
