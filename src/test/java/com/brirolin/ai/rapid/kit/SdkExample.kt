/*
 * Walks the SDK's whole app flow in one test. It initializes, registers and logs in, scans for a
 * camera over Bluetooth and hands it the Wi-Fi profile and binding token. It then polls until the
 * bound device id comes back, binds it, opens a Pipe, sends LED instructs and shows live video.
 * step prints each answer, and awaited advances the main looper's clock so timers the SDK posts
 * there can fire. Order matters: the access token is configured before binding calls, the camera
 * gets the token before polling, and the pipe is established before instructs and the player.
 */
package com.brirolin.ai.rapid.kit

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import com.brirolin.ai.rapid.kit.binding.BindingStatePolling
import com.brirolin.ai.rapid.kit.binding.BleTransport
import com.brirolin.ai.rapid.kit.binding.DefaultBleDeviceFilter
import com.brirolin.ai.rapid.kit.binding.bluetoothOn
import com.brirolin.ai.rapid.kit.compose.LivePlayer
import com.brirolin.ai.rapid.kit.media.MediaPlayer
import com.brirolin.ai.rapid.kit.service.AccountService
import com.brirolin.ai.rapid.kit.service.BindingService
import com.brirolin.ai.rapid.kit.service.SpecService
import com.brirolin.ai.rapid.kit.standin.ProvisioningCamera
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid_kit.RapidKitBleContext
import com.brirolin.ai.rapid_kit.WifiNetworkStateTracker
import com.brirolin.ai.rapid_kit.WifiSsidAccess
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The SDK's example: what an app does, from initializing the SDK to a camera's live view.
 * Run it with `mvn -B -q test -Dtest=SdkExample -DquietTests=false -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    /**
     * Prints the name and answer, then returns the answer unchanged so it can be used inline.
     */
    private fun <T> step(name: String, answer: T): T = answer.also { println("$name -> $it") }

    /** Runs the main looper, its clock 100 ms a turn, until value answers. */
    private fun <T> awaited(value: () -> T?): T {
        // At 100 ms of looper time per turn, 1000 turns allow 100 s of simulated time; the short
        // real sleep gives work on other threads a chance to progress.
        repeat(1000) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        error("no answer")
    }

    @Test
    fun run() {
        // The host's part: the phone's Bluetooth and Wi-Fi, and a camera waiting to be provisioned.
        bluetoothOn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("home") })
        // The advertised name passes DefaultBleDeviceFilter and the characteristic is writable,
        // which BleTransport needs to succeed.
        ProvisioningCamera.advertise("cam-1001", "AA:BB:CC:10:01:01", "AICAM_1001", PROPERTY_WRITE or PROPERTY_NOTIFY)

        // The app's part.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        step("Core.initialize", Core.initialize(activity, "example-app", activity.packageName))
        val user = "reader@example.com"
        step("AccountService.requireCode", call { AccountService.requireCode(activity, user, AccountService.SCENE_REGISTER) })
        step("AccountService.register", call { AccountService.register(user, RapidCloud.sentCode(user)!!, "pw-example") })
        val login = step("AccountService.login", call { AccountService.login(user, "pw-example") })
        step("Authenticate.configure", Authenticate.configure(login.data!!.accessToken!!))

        val ble = RapidKitBleContext(activity).apply { prepare(); startDiscovery() }
        // first() throws if no nearby device passes the filter.
        val camera = step("scan for cameras", ble.nearbyDevices().filter { DefaultBleDeviceFilter().accept(it.name) }).first()
        ble.stopDiscovery()
        // The SSID is read only when fine location is granted, falling back to the empty string,
        // and is then normalized by WifiNetworkStateTracker.
        val ssid = WifiNetworkStateTracker.normalizeSsid(WifiSsidAccess.readIfAllowed(
            activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED, "") { wifi.connectionInfo.ssid })
        val token = step("BindingService.token", call { BindingService.token() }).data!!.token!!
        var sent: Ret? = null
        BleTransport.create(camera.address, activity).apply {
            setListener { sent = it }
            // prepare comes before start; an empty SSID would answer ERROR_NOT_PREPARED instead.
            prepare(ssid, "wifi-password", token)
            start()
        }
        step("BleTransport to ${camera.name} on $ssid", awaited { sent })
        var deviceId: String? = null
        BindingStatePolling.create(token).apply {
            // id is null when polling times out, which leaves deviceId null and keeps awaited
            // waiting until it gives up.
            setListener { success, code, _, id -> deviceId = id.also { println("BindingStatePolling -> $success $code $id") } }
            start()
        }
        val id = awaited { deviceId }
        step("BindingService.bind", call { BindingService.bind(id, "Living room") })
        step("SpecService.devicePrimaryByPage", call { SpecService.devicePrimaryByPage() }.data!!.list.map { "${it.deviceId} ${it.deviceName}" })

        Pipe.prepareToken(id)
        val pipe = Pipe.create(id)
        pipe.listen { println("Pipe state -> $it") }
        pipe.establish()
        // takeIf turns false into null, so awaited keeps turning the looper until the pipe is
        // established.
        awaited { pipe.isEstablished().takeIf { it } }
        val instruct = InstructStandard.create(pipe)
        step("InstructStandard.ledState", call { instruct.ledState() })
        step("InstructStandard.setLedState(0)", call { instruct.setLedState(0) })
        step("InstructStandard.ledState", call { instruct.ledState() })

        var rendered: MediaPlayer.RenderState? = null
        val player = LivePlayer(activity, id, pipe).apply {
            onRenderStateUpdate { rendered = it.also { println("LivePlayer render state -> $it") } }
            setupSingleStream()
            attach(FrameLayout(activity).also { activity.setContentView(it) })
            // The host's part: the view's surface becomes available.
            (texture() as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
            start()
        }
        // Capture waits for STARTED, so it is taken from a running stream.
        awaited { rendered.takeIf { it == MediaPlayer.RenderState.STARTED } }
        step("LivePlayer.captureToFile", player.captureToFile())
        player.destroy()
        // The player is destroyed before the pipe it was built on.
        pipe.destroy()
    }
}
