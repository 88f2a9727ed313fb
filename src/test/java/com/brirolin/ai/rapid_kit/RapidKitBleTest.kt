/*
 * Runs RapidKitBleContext on Robolectric's Bluetooth shadows, against a provisioning camera and a
 * second advertised device. It covers scanning, connecting, chunked writes and disconnecting.
 * Connects and writes report through callbacks that the helpers collect while idling the main
 * looper, so each list shows how often the callback fired and with what result. The selector and
 * Wi-Fi tests check pure helpers: how a characteristic is scored and picked, and how the SSID is
 * read and its changes tracked.
 */
package com.brirolin.ai.rapid_kit

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.le.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import com.brirolin.ai.rapid.kit.activity
import com.brirolin.ai.rapid.kit.binding.DefaultBleDeviceFilter
import com.brirolin.ai.rapid.kit.binding.bluetoothOn
import com.brirolin.ai.rapid.kit.binding.idleFor
import com.brirolin.ai.rapid.kit.service.BindingService
import com.brirolin.ai.rapid.kit.standin.ProvisioningCamera
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid_kit.RapidKitBleCharacteristicSelector.Candidate
import com.brirolin.ai.rapid_kit.RapidKitBleCharacteristicSelector.SelectionReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RapidKitBleTest {
    private val mac = "AA:BB:CC:00:00:05"
    private lateinit var camera: ProvisioningCamera
    private lateinit var ble: RapidKitBleContext

    @Before
    fun aCameraAndASpeakerAdvertise() {
        RapidCloud.reset()
        bluetoothOn()
        // The camera's characteristic allows write without response and notify.
        camera = ProvisioningCamera.advertise("cam-5", mac, "AICAM_0005", PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val speaker = adapter.getRemoteDevice("AA:BB:CC:00:00:06").also { shadowOf(it).setName("Speaker") }
        // The scanner also finds a second device that is not a camera, which gives the name filter
        // something to reject.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(speaker, null, -70, 0))
        ble = RapidKitBleContext(activity()).apply { prepare() }
    }

    /**
     * Seven seconds of looper time by default is enough for the connect callback to fire.
     */
    private fun connect(address: String, seconds: Long = 7): List<Boolean> {
        val results = mutableListOf<Boolean>()
        ble.connect(address, null) { results += it }
        idleFor(seconds)
        return results
    }

    private fun write(data: ByteArray): List<Boolean> {
        val results = mutableListOf<Boolean>()
        ble.write(data) { results += it }
        idleFor(1)
        return results
    }

    @Test
    fun scansConnectsAndWritesTheProfileToTheCamera() {
        assertTrue(ble.isBluetoothEnabled() && ble.permissionGranted())
        ble.startDiscovery()
        // The filter goes by name and keeps only the camera, although discovery saw two devices.
        val cameras = ble.nearbyDevices().filter { DefaultBleDeviceFilter().accept(it.name) }
        ble.stopDiscovery()
        assertEquals(2, ble.nearbyDevices().size)
        assertEquals(listOf(BleDevice("AICAM_0005", mac)), cameras)

        // A successful connect reports true exactly once.
        assertEquals(listOf(true), connect(mac))
        assertTrue(ble.isConnected(mac))
        // Writing the framed Wi-Fi profile makes the camera take its SSID.
        assertEquals(listOf(true), write(ProvisioningCamera.frame(BindingService.profile("home", "secret", "tok-5"))))
        assertEquals("home", camera.wifi())
        ble.disconnect()
        assertFalse(ble.isConnected(mac))

        // An address that nothing advertises reports false once within 180 seconds of looper time.
        assertEquals(listOf(false), connect("AA:BB:CC:00:00:07", seconds = 180))
    }

    @Test
    fun aDisconnectWhileTheServicesAreCheckedStaysDisconnected() {
        val results = mutableListOf<Boolean>()
        ble.connect(mac, null) { results += it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500)) // services found, checked at 6 s
        // Disconnecting before the check at 6 s leaves the callback uncalled and the context
        // disconnected.
        ble.disconnect()
        idleFor(20)
        assertEquals(listOf<Boolean>(), results)
        assertFalse(ble.isConnected(mac))
    }

    @Test
    fun withBluetoothOffThereIsNoScannerAndNothingToScan() {
        // With the adapter off and BLE scanning not always available, prepare gets no scanner, so
        // discovery finds nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(false); setBleScanAlwaysAvailable(false) }
        val off = RapidKitBleContext(activity()).apply { prepare() }
        assertFalse(off.isBluetoothEnabled())
        off.startDiscovery()
        assertTrue(off.nearbyDevices().isEmpty())
    }

    @Test
    fun writesGoOutIn20ByteChunks() {
        connect(mac)
        assertEquals(listOf(true), write(ByteArray(45)))
        assertEquals(listOf(true), write(ByteArray(40)))
        assertEquals(listOf(true), write(ByteArray(0)))
        // 45 bytes go out as 20, 20 and 5, and 40 bytes as 20 and 20. An empty write sends no
        // chunk but still reports true.
        assertEquals(listOf(20, 20, 5, 20, 20), camera.chunks().map { it.size })
        ble.disconnect()
        // After disconnect, a write reports false.
        assertEquals(listOf(false), write(ByteArray(1)))
    }

    @Test
    fun theSelectorPrefersTheCallersCharacteristicThenTheBestScore() {
        val scores = listOf(0x02 or 0x10, 0x08, 0x04 or 0x10 or 0x02, 0x08 or 0x20, 0x0C or 0x30 or 0x02)
        // A set holding only 0x02 and 0x10 scores 0, and 0x08 alone scores 100.
        assertEquals(listOf(0, 100, 160, 140, 200), scores.map(RapidKitBleCharacteristicSelector::calculateScore))
        val candidates = listOf(Candidate("read", 0x12), Candidate("w", 0x08), Candidate("WNR", 0x16),
            Candidate("wnr-2", 0x16), Candidate("wi", 0x28))
        // WNR and wnr-2 tie at 160, and the first one listed wins.
        val auto = RapidKitBleCharacteristicSelector.select(candidates, null)!!
        assertEquals(Triple("WNR", 160, SelectionReason.Automatic), Triple(auto.candidate.uuid, auto.score, auto.reason))
        // Preferred uuids match regardless of letter case and beat a higher score, so W picks w at
        // 100 over WNR at 160.
        val preferred = RapidKitBleCharacteristicSelector.select(candidates, listOf("W", "READ"))!!
        assertEquals(Triple("w", 100, SelectionReason.Preferred), Triple(preferred.candidate.uuid, preferred.score, preferred.reason))
        // A preferred characteristic that scores 0 is not picked, and with no other candidate the
        // result is null.
        assertNull(RapidKitBleCharacteristicSelector.select(candidates.take(1), listOf("read")))
        // 0x04 on its own prefers write without response. Once 0x08 is set as well, as in 0x0C, it
        // does not.
        assertEquals(listOf(true, false, false), listOf(0x04, 0x0C, 0x08).map(RapidKitBleCharacteristicSelector::prefersWriteNoResponse))
    }

    @Test
    fun theSsidIsReadWithPermissionAndChangesAreTracked() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("home") })
        // readIfAllowed gives the fallback when permission is not granted and the reader's value
        // otherwise. The platform returns the SSID in quotes.
        fun ssid(granted: Boolean) = WifiSsidAccess.readIfAllowed(granted, "<unknown ssid>") { wifi.connectionInfo.ssid }
        assertEquals("\"home\"", ssid(true))
        val tracker = WifiNetworkStateTracker()
        // Keeps only the part of the formatted line between the ssid field and the network field.
        fun change(ssid: String) = tracker.format("available", ssid, "net", "caps").substringAfter("ssid=").substringBefore(", network")
        // The fallback shows as <unknown> and is not remembered. The quoted home is then stored
        // unquoted as the first known SSID.
        assertEquals("<unknown>, previousSsid=<none>, ssidChanged=false", change(ssid(false)))
        assertEquals("home, previousSsid=<none>, ssidChanged=false", change(ssid(true)))
        // A blank SSID shows as unknown, keeps home as the previous one and does not count as a
        // change. A new, different SSID does count.
        assertEquals("<unknown>, previousSsid=home, ssidChanged=false", change(" "))
        assertEquals("guest, previousSsid=home, ssidChanged=true", change("\"guest\""))
    }
}
