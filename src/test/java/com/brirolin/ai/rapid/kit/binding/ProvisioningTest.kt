/*
 * Tests the two ways a camera receives a Wi-Fi profile and binding token: BleTransport over a GATT
 * characteristic, and AccessPointTransport over the camera's own hotspot. It also tests the filter
 * that picks cameras by name. Each test signs in and turns Bluetooth on first, so
 * BindingService.token can issue a fresh token. Success means the camera later presents that
 * token, which boundWith checks. ProvisioningCamera's failure modes fix the code and message of
 * each error, and they check that every GATT client opened gets closed.
 */
package com.brirolin.ai.rapid.kit.binding

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.brirolin.ai.rapid.kit.Ret
import com.brirolin.ai.rapid.kit.call
import com.brirolin.ai.rapid.kit.next
import com.brirolin.ai.rapid.kit.service.BindingService
import com.brirolin.ai.rapid.kit.signIn
import com.brirolin.ai.rapid.kit.standin.ProvisioningCamera
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.waitUntil
import java.time.Duration
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device BindingStatePolling finds for the token, or null when it times out. */
internal fun boundWith(token: String): String? {
    // found holds a one-element list, so a null device id reported on timeout can be told apart
    // from no answer yet.
    var found: List<Any?>? = null
    BindingStatePolling.create(token).apply { setListener { _, _, _, deviceId -> found = listOf(deviceId) }; start() }
    waitUntil { found != null }
    return found!![0] as String?
}

/** The phone's Bluetooth is on and the app may scan and connect. */
internal fun bluetoothOn() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
}

/**
 * Advances the main looper's clock, running the transports' posted timeouts and retries without
 * real waiting.
 */
internal fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedIn() {
        RapidCloud.reset()
        signIn("ada@example.com")
        bluetoothOn()
    }

    private fun token() = call { BindingService.token() }.data!!.token!!

    // Collects every result reported within the given span of looper time, so the tests can assert
    // there was exactly one.
    private fun bleSend(mac: String, ssid: String = "home", seconds: Long = 2, token: String = token()): List<Ret> {
        val results = mutableListOf<Ret>()
        BleTransport.create(mac, app).apply { setListener { results += it }; prepare(ssid, "secret", token); start() }
        idleFor(seconds)
        return results
    }

    private fun dhcp(ip: Int, netmask: Int) = shadowOf(app.getSystemService(WifiManager::class.java))
        .setDhcpInfo(DhcpInfo().also { it.ipAddress = ip; it.netmask = netmask })

    @Test
    fun bleTransportWritesTheProfileAndTheCameraPresentsItsToken() {
        val camera = ProvisioningCamera.advertise("cam-ble", "AA:BB:CC:00:00:01", "AICAM_0001", PROPERTY_WRITE or PROPERTY_NOTIFY)
        val token = token()
        assertEquals(listOf(Ret.success()), bleSend("AA:BB:CC:00:00:01", token = token))
        assertEquals("home", camera.wifi())
        assertEquals("cam-ble", boundWith(token))
    }

    @Test
    fun bleTransportReportsNoProfileNoDeviceNoWritableCharacteristicAndTimeout() {
        // An empty SSID answers ERROR_NOT_PREPARED; an address that isn't a MAC answers a connect
        // timeout with Device not found.
        assertEquals(listOf(BleTransportError.ERROR_NOT_PREPARED), bleSend("AA:BB:CC:00:00:02", ssid = "").map { it.code })
        assertEquals(listOf(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Device not found")), bleSend("not a mac"))
        val readOnly = ProvisioningCamera.advertise("cam-ro", "AA:BB:CC:00:00:03", "AICAM_0003", PROPERTY_READ or PROPERTY_NOTIFY)
        // With no writable characteristic, the attempt ends in a timeout after retries; four
        // clients are opened, all are closed, and nothing is written.
        assertEquals(listOf(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Connect timeout after retries")),
            bleSend("AA:BB:CC:00:00:03", seconds = 20))
        assertTrue(readOnly.chunks().isEmpty())
        assertEquals(List(4) { true }, readOnly.clients().map { shadowOf(it).isClosed })
        // An address no camera advertises, given 180 s, ends in a plain Connect timeout.
        assertEquals(listOf(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Connect timeout")),
            bleSend("AA:BB:CC:00:00:04", seconds = 180))
    }

    @Test
    fun bleTransportClosesEveryClientItOpensAndReportsAFailedWriteOnce() {
        val flaky = ProvisioningCamera.advertise("cam-flaky", "AA:BB:CC:00:00:06", "AICAM_0006", PROPERTY_WRITE).dropping(1)
        // After dropping(1) the camera ends up with two clients, and the send still reports a
        // single success.
        assertEquals(listOf(Ret.success()), bleSend("AA:BB:CC:00:00:06", seconds = 4))
        shadowOf(flaky.clients()[1]).notifyDisconnection("AA:BB:CC:00:00:06") // the camera leaves to join the Wi-Fi
        idleFor(1)
        // Both clients, including the one the camera left, end up closed.
        assertEquals(listOf(true, true), flaky.clients().map { shadowOf(it).isClosed })

        ProvisioningCamera.advertise("cam-busy", "AA:BB:CC:00:00:07", "AICAM_0007", PROPERTY_WRITE).busy()
        // A busy camera and one whose writes fail each report ERROR_SENT_TIMEOUT exactly once,
        // with a status number in the message; the failing camera gets only one client.
        assertEquals(listOf(Ret.error(BleTransportError.ERROR_SENT_TIMEOUT, "Write failed: 257")), bleSend("AA:BB:CC:00:00:07"))
        val failing = ProvisioningCamera.advertise("cam-fail", "AA:BB:CC:00:00:08", "AICAM_0008", PROPERTY_WRITE).failingWrites(3)
        assertEquals(listOf(Ret.error(BleTransportError.ERROR_SENT_TIMEOUT, "Write failed: 3")),
            bleSend("AA:BB:CC:00:00:08", seconds = 8))
        assertEquals(1, failing.clients().size)
    }

    @Test
    fun accessPointTransportHandsTheProfileToTheCameraOnItsSubnet() {
        dhcp(0x0204A8C0, 0x00FFFFFF) // 192.168.4.2/24, on the camera's access point
        val camera = ProvisioningCamera.hotspot("cam-ap", "192.168.4.255")
        val token = token()
        val results = LinkedBlockingQueue<Ret>()
        AccessPointTransport.create(app).apply {
            listen { results += it }
            start()
            // start before prepare answers ERROR_NOT_PREPARED, and the same transport can then be
            // prepared and started again.
            assertEquals(AccessPointTransportError.ERROR_NOT_PREPARED, results.next()!!.code)
            prepare("home", "secret", token)
            start()
        }
        assertEquals(Ret.success(), results.next())
        assertEquals("home", camera.wifi())
        assertEquals("cam-ap", boundWith(token))
    }

    @Test
    fun theBroadcastAddressIsTheLeasesSubnetWithAllHostBitsSet() {
        val transport = AccessPointTransport.create(app)
        dhcp(0x0204A8C0, 0x00FFFFFF)
        assertEquals("192.168.4.255", transport.getBroadcastAddress())
        dhcp(0x03020A0A, 0x0000FFFF) // 10.10.2.3/16
        assertEquals("10.10.255.255", transport.getBroadcastAddress())
        dhcp(0x0A01A8C0, 0xF0FFFFFF.toInt()) // 192.168.1.10/28
        assertEquals("192.168.1.15", transport.getBroadcastAddress())
        val locale = Locale.getDefault()
        // The expected text keeps ASCII digits even when the default locale is Arabic.
        Locale.setDefault(Locale.forLanguageTag("ar-EG")) // a phone set to Arabic
        try {
            dhcp(0x090510AC, 0x0000FFFF) // 172.16.5.9/16
            assertEquals("172.16.255.255", transport.getBroadcastAddress())
        } finally {
            // Restoring the default locale keeps later tests from running under Arabic.
            Locale.setDefault(locale)
        }
        transport.destroy()
    }

    @Test
    fun onlyNamesStartingWithTheCameraPrefixAreCameras() {
        val filter = DefaultBleDeviceFilter()
        // Matching is a case-sensitive prefix test: the bare prefix passes, while a lowercase
        // name, a missing underscore, the prefix mid-name and the empty name fail.
        assertEquals(listOf("AICAM_", "AICAM_0001"),
            listOf("AICAM_", "AICAM_0001", "aicam_0001", "AICAM", "MY_AICAM_1", "").filter(filter::accept))
        // A leading space also fails, so names are not trimmed before matching.
        assertFalse(filter.accept(" AICAM_1"))
    }
}
