/*
 * Sends a binding profile, built by native code from Wi-Fi credentials and a token, to the BLE
 * device at a given MAC address by writing it in 20-byte chunks to one writable GATT
 * characteristic. The flow runs prepare, then start and connect; the connection callback schedules
 * service discovery, onServicesDiscovered picks a characteristic through the selector, and write
 * starts a chain in which each onCharacteristicWrite sends the next chunk. The listener gets
 * Ret.success or a BleTransportError code. The GATT client, the chosen characteristic, the buffer
 * and the chunk index persist between callbacks, and cleanupConnection resets them. Two
 * main-looper timers bound connecting (3 minutes, then an error) and discovery (10 seconds, then a
 * retry), and failures before sending retry up to three times, 2 seconds apart.
 */
package com.brirolin.ai.rapid.kit.binding

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.brirolin.ai.rapid.kit.Ret
import com.brirolin.ai.rapid_kit.RapidKitBleCharacteristicSelector

/**
 * The constructor is private, so instances come only from create().
 */
class BleTransport private constructor(
	private val mac: String,
	private val context: Context
) {

	private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
	private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter

	/**
	 * Chunk size in bytes for each write, separate from the 517 asked of requestMtu; for example,
	 * a 45-byte profile goes out as chunks of 20, 20 and 5.
	 */
	private val MTU_SIZE = 20
	/**
	 * started gates connect, write and the retry after a disconnect; connected becomes true only
	 * once a write characteristic is chosen; sent becomes true after the last chunk, and then a
	 * disconnect no longer retries.
	 */
	private var started = false
	private var prepared = false
	private var connected = false
	private var sent = false
	/**
	 * Only retryConnection increments this, and nothing resets it, so one instance makes at most
	 * three retries in total.
	 */
	private var retryCount = 0

	private var bindingProfile: ByteArray? = null
	private var onResultListener: ((Ret) -> Unit)? = null

	private var bluetoothGatt: BluetoothGatt? = null
	private var writeCharacteristic: BluetoothGattCharacteristic? = null
	private var preferredCharacteristics: List<String>? = null

	// Buffer for packet sending
	private var pendingData: ByteArray? = null
	/**
	 * Index of the next chunk to send; its byte offset is this value times MTU_SIZE.
	 */
	private var currentPacketIndex = 0

	// Timeout handling
	private val handler = Handler(Looper.getMainLooper())
	private var connectTimeoutRunnable: Runnable? = null
	private var serviceDiscoveryTimeoutRunnable: Runnable? = null

	private val gattCallback = object : BluetoothGattCallback() {
		override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
			Log.d(TAG, "[onConnectionStateChange] Status: $status, NewState: $newState")
			
			when (newState) {
				BluetoothProfile.STATE_CONNECTED -> {
					Log.d(TAG, "[onConnectionStateChange] Connected")
					stopConnectTimer()
					bluetoothGatt = gatt
					// No onMtuChanged is handled, so discovery is simply posted 500 ms later, and
					// the 10-second discovery timer starts now so that it covers that delay.
					gatt.requestMtu(517)
					startServiceDiscoveryTimer()
					
					// After requesting MTU, discover services
					handler.postDelayed({ gatt.discoverServices() }, 500)
				}
				// Retry only while started, before the profile is fully sent, and on a non-success
				// status; otherwise just clear state without calling the listener. Either way the
				// dropped client is closed.
				BluetoothProfile.STATE_DISCONNECTED -> {
					Log.d(TAG, "[onConnectionStateChange] Disconnected")
					stopServiceDiscoveryTimer()
					gatt.close()
					
					// If connection is lost during binding process, attempt retry
					if (started && !sent && status != BluetoothGatt.GATT_SUCCESS) {
						retryConnection()
					} else {
						// Clean up connection but don't trigger error callback
						cleanupConnection()
					}
				}
			}
		}

		override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
			stopServiceDiscoveryTimer()
			
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "[onServicesDiscovered] Service discovery failed: $status")
				retryConnection()
				return
			}

			Log.d(TAG, "[onServicesDiscovered] Services discovered: ${gatt.services.size}")

			// Find writable characteristic
			val services = gatt.services
			if (services.isEmpty()) {
				Log.e(TAG, "[onServicesDiscovered] No services found")
				retryConnection()
				return
			}

			// These are parallel lists: each candidate's index is its position in
			// gattCharacteristics, so the selector's choice maps back to the real characteristic
			// below.
			val candidates = ArrayList<RapidKitBleCharacteristicSelector.Candidate>()
			val gattCharacteristics = ArrayList<BluetoothGattCharacteristic>()

			for (service in services) {
				Log.d(TAG, "[onServicesDiscovered] Service: ${service.uuid}")
				for (characteristic in service.characteristics) {
					val uuid = characteristic.uuid.toString()
					val properties = characteristic.properties
					val score = RapidKitBleCharacteristicSelector.calculateScore(properties)
					
					Log.d(
						TAG, "[onServicesDiscovered] Characteristic: $uuid, " +
								"Properties: $properties, " +
								"Flags: ${RapidKitBleCharacteristicSelector.formatProperties(properties)}, " +
								"Score: $score"
					)
					
					candidates.add(
						RapidKitBleCharacteristicSelector.Candidate(
							uuid = uuid,
							properties = properties,
							serviceUuid = service.uuid.toString(),
							index = gattCharacteristics.size
						)
					)
					gattCharacteristics.add(characteristic)
				}
			}

			// Get recommended characteristic using the selector
			val resolved = RapidKitBleCharacteristicSelector.select(candidates, preferredCharacteristics)
			// A null result means the selector accepted none of the characteristics, and this is
			// retried like a failed discovery.
			if (resolved == null) {
				Log.e(TAG, "[onServicesDiscovered] No writable characteristic found")
				retryConnection()
				return
			}

			writeCharacteristic = gattCharacteristics[resolved.candidate.index]
			// Uses write-without-response only when the selector says the chosen properties favour
			// it; otherwise it uses the default acknowledged write.
			writeCharacteristic?.writeType = if (RapidKitBleCharacteristicSelector.prefersWriteNoResponse(resolved.candidate.properties)) {
				BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
			} else {
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
			}
			// write() requires this flag, and it is set only here, after a characteristic has been
			// chosen.
			connected = true

			Log.d(
				TAG,
				"[onServicesDiscovered] Selected ${resolved.reason.name.lowercase()} characteristic: " +
						"uuid=${resolved.candidate.uuid}, service=${resolved.candidate.serviceUuid}, " +
						"flags=${RapidKitBleCharacteristicSelector.formatProperties(resolved.candidate.properties)}, " +
						"score=${resolved.score}, writeType=${writeCharacteristic?.writeType}"
			)
			write()
		}

		override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
			// One failed chunk aborts the whole transfer with ERROR_SENT_TIMEOUT; there is no
			// retry. The client is closed as on a connect timeout, so a later drop retries nothing.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "[onCharacteristicWrite] Write failed: $status")
				// Clear buffer on write failure
				pendingData = null
				currentPacketIndex = 0
				gatt.disconnect()
				gatt.close()
				cleanupConnection()
				onResultListener?.invoke(Ret.error(BleTransportError.ERROR_SENT_TIMEOUT, "Write failed: $status"))
				return
			}

			// The next chunk is sent only from this success callback, so at most one write is in
			// flight at a time.
			Log.d(TAG, "[onCharacteristicWrite] Packet ${currentPacketIndex + 1} written successfully")
			
			// Continue writing next packet
			currentPacketIndex++
			writeNextPacket()
		}

	}

	companion object {
		private const val TAG = "BleTransport"
		private const val CONNECT_TIMEOUT = 3 * 60 * 1000L // 3 minutes in milliseconds
		private const val SERVICE_DISCOVERY_TIMEOUT = 10 * 1000L // 10 seconds timeout for service discovery

		fun create(id: String, context: Context): BleTransport {
			return BleTransport(id, context)
		}

		/**
		 * This is implemented in native code; its result is the exact byte sequence that gets
		 * chunked and written.
		 */
		private external fun nativeCreateProfileWithHeader(wifi: String, pwd: String, bindToken: String): ByteArray
	}

	/**
	 * The selector reads this list during service discovery, so it only takes effect if set before
	 * then.
	 */
	fun setCharacteristics(characteristics: List<String>) {
		this.preferredCharacteristics = characteristics
	}

	fun setListener(listener: (Ret) -> Unit) {
		onResultListener = listener
	}

	/**
	 * prepared is set only when ssid and bindingToken are non-empty, but the profile is built
	 * either way. An empty call after a good one leaves prepared true.
	 */
	fun prepare(ssid: String, password: String, bindingToken: String) {
		Log.d(TAG, "[prepare] ssid: $ssid, password: ***, bindingToken: ***")
		if (ssid.isNotEmpty() && bindingToken.isNotEmpty()) {
			prepared = true
		}
		bindingProfile = nativeCreateProfileWithHeader(ssid, password, bindingToken)
		Log.d(TAG, "[prepare] binding profile ready, length: ${bindingProfile?.size ?: 0}")
	}

	/**
	 * Repeated calls are ignored. Without prepare, it reports ERROR_NOT_PREPARED and never
	 * connects.
	 */
	fun start() {
		if (started) {
			Log.d(TAG, "[start] Already started")
			return
		}
		if (!prepared) {
			Log.e(TAG, "[start] Not prepared")
			onResultListener?.invoke(Ret.error(BleTransportError.ERROR_NOT_PREPARED, "binding profile not ready"))
			return
		}
		started = true
		connect()
		Log.d(TAG, "[start] Done")
	}

	/**
	 * Makes no listener call. prepared stays true while bindingProfile is cleared, so a later
	 * start() without prepare() connects and then write() reports ERROR_NOT_PREPARED.
	 */
	fun stop() {
		if (!started) {
			Log.d(TAG, "[stop] Not started")
			return
		}
		Log.d(TAG, "[stop] ...")
		started = false
		connected = false
		sent = false
		bindingProfile = null
		
		bluetoothGatt?.disconnect()
		bluetoothGatt?.close()
		stopConnectTimer()
		stopServiceDiscoveryTimer()
		cleanupConnection()
		
		Log.d(TAG, "[stop] Done")
	}

	/**
	 * This also runs from the delayed retry, and the started check drops that retry if stop() came
	 * first. Every failure here is reported as ERROR_CONNECT_TIMEOUT, with no retry.
	 */
	private fun connect() {
		if (!started) return
		Log.d(TAG, "[connect] ...")
		
		if (!hasBluetoothPermissions()) {
			Log.e(TAG, "[connect] Missing Bluetooth permissions")
			onResultListener?.invoke(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Missing Bluetooth permissions"))
			return
		}

		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
			Log.e(TAG, "[connect] Bluetooth not available or not enabled")
			onResultListener?.invoke(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Bluetooth not available"))
			return
		}

		val device: BluetoothDevice? = try {
			bluetoothAdapter.getRemoteDevice(mac)
		} catch (e: IllegalArgumentException) {
			Log.e(TAG, "[connect] Invalid MAC address: $mac")
			null
		}

		// Null arises only from the invalid-MAC catch above.
		if (device == null) {
			Log.e(TAG, "[connect] Device not found")
			onResultListener?.invoke(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Device not found"))
			return
		}

		// Start connection timeout timer
		startConnectTimer()
		
		// Connect to GATT server
		bluetoothGatt = device.connectGatt(context, false, gattCallback)
	}

	/**
	 * Runs only from onServicesDiscovered, and it resets the chunk index so each attempt resends
	 * the whole profile from byte 0.
	 */
	private fun write() {
		if (!started) {
			Log.d(TAG, "[write] Not started")
			return
		}
		if (!connected) {
			Log.e(TAG, "[write] Not connected")
			onResultListener?.invoke(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Not connected"))
			return
		}
		if (bindingProfile == null) {
			Log.e(TAG, "[write] Not prepared")
			onResultListener?.invoke(Ret.error(BleTransportError.ERROR_NOT_PREPARED, "binding profile not ready"))
			return
		}

		Log.d(TAG, "[write] ...")
		
		// Initialize packet sending
		pendingData = bindingProfile
		currentPacketIndex = 0
		
		// Start sending first packet
		writeNextPacket()
	}

	/**
	 * For a 45-byte profile: index 0 sends bytes 0 to 20, index 1 sends 20 to 40, index 2 sends 40
	 * to 45, and at index 3 the start is 60, which reports success. An empty profile succeeds with
	 * no write at all.
	 */
	private fun writeNextPacket() {
		val gatt = bluetoothGatt
		val characteristic = writeCharacteristic
		val data = pendingData
		// Hit when cleanup has already cleared the state; it returns silently, without calling the
		// listener.
		if (gatt == null || characteristic == null || data == null) {
			Log.e(TAG, "[writeNextPacket] Write aborted: Missing gatt, characteristic, or data")
			return
		}
		
		val startIndex = currentPacketIndex * MTU_SIZE
		if (startIndex >= data.size) {
			Log.d(TAG, "[writeNextPacket] Write completed: All packets sent")
			pendingData = null
			currentPacketIndex = 0
			sent = true
			onResultListener?.invoke(Ret.success())
			return
		}
		
		val endIndex = minOf(startIndex + MTU_SIZE, data.size)
		val packet = data.copyOfRange(startIndex, endIndex)
		
		Log.d(TAG, "[writeNextPacket] Writing packet ${currentPacketIndex + 1} size: ${packet.size}")
		
		characteristic.value = packet
		// A write the stack refuses to queue gets no callback, so it fails here as a failed chunk.
		if (!gatt.writeCharacteristic(characteristic)) {
			gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE)
		}
	}

	// Connection timeout handling
	private fun startConnectTimer() {
		// Cancels any pending timeout first, so only one is ever scheduled.
		stopConnectTimer()
		
		connectTimeoutRunnable = Runnable {
			Log.e(TAG, "[startConnectTimer] Connection timeout")
			handleConnectTimeout()
		}
		
		handler.postDelayed(connectTimeoutRunnable!!, CONNECT_TIMEOUT)
	}

	private fun stopConnectTimer() {
		connectTimeoutRunnable?.let { handler.removeCallbacks(it) }
		connectTimeoutRunnable = null
	}

	/**
	 * Reports the error and clears state, but unlike the discovery timeout it makes no retry.
	 */
	private fun handleConnectTimeout() {
		Log.e(TAG, "[handleConnectTimeout] Connection timeout occurred")
		
		// Disconnect GATT client
		bluetoothGatt?.disconnect()
		bluetoothGatt?.close()
		
		// Notify of connection timeout
		onResultListener?.invoke(
			Ret.error(
				BleTransportError.ERROR_CONNECT_TIMEOUT,
				"Connect timeout"
			)
		)
		
		cleanupConnection()
	}

	// Service discovery timeout handling
	private fun startServiceDiscoveryTimer() {
		stopServiceDiscoveryTimer()
		
		serviceDiscoveryTimeoutRunnable = Runnable {
			Log.e(TAG, "[startServiceDiscoveryTimer] Service discovery timeout")
			handleServiceDiscoveryTimeout()
		}
		
		handler.postDelayed(serviceDiscoveryTimeoutRunnable!!, SERVICE_DISCOVERY_TIMEOUT)
	}

	private fun stopServiceDiscoveryTimer() {
		serviceDiscoveryTimeoutRunnable?.let { handler.removeCallbacks(it) }
		serviceDiscoveryTimeoutRunnable = null
	}

	/**
	 * Clears state, then retries; when the retry count is exhausted this ends in
	 * ERROR_CONNECT_TIMEOUT.
	 */
	private fun handleServiceDiscoveryTimeout() {
		Log.e(TAG, "[handleServiceDiscoveryTimeout] Service discovery timeout occurred")
		
		// Disconnect GATT client
		bluetoothGatt?.disconnect()
		bluetoothGatt?.close()
		
		cleanupConnection()
		
		// Attempt retry
		retryConnection()
	}

	/**
	 * Neither disconnects nor closes the client (callers do that first) and leaves the started,
	 * sent and connected flags unchanged.
	 */
	private fun cleanupConnection() {
		Log.d(TAG, "[cleanupConnection] Cleaning up connection")
		
		stopConnectTimer()
		stopServiceDiscoveryTimer()
		
		bluetoothGatt = null
		writeCharacteristic = null
		pendingData = null
		currentPacketIndex = 0
	}

	private fun retryConnection() {
		// The client in use is released first, so a retry never opens one beside it.
		bluetoothGatt?.disconnect()
		bluetoothGatt?.close()
		// The first three calls each schedule a reconnect 2 seconds later, and the fourth reports
		// the final error instead.
		if (retryCount >= 3) {
			Log.e(TAG, "[retryConnection] Max retries reached")
			onResultListener?.invoke(Ret.error(BleTransportError.ERROR_CONNECT_TIMEOUT, "Connect timeout after retries"))
			return
		}
		
		retryCount++
		Log.d(TAG, "[retryConnection] Retrying connection (attempt $retryCount)")
		
		// Retry after a delay
		handler.postDelayed({
			connect()
		}, 2000)
	}


	private fun hasBluetoothPermissions(): Boolean {
		val granted = PackageManager.PERMISSION_GRANTED
		
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12+ requires BLUETOOTH_SCAN and BLUETOOTH_CONNECT
			ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == granted &&
			ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == granted
		} else {
			// Older versions use BLUETOOTH, BLUETOOTH_ADMIN and fine location
			ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == granted &&
			ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == granted &&
			ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == granted
		}
	}

}
