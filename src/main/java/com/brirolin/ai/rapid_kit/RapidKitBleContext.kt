/*
 * Manages one Bluetooth LE link for an Activity: scanning, connecting with retries, choosing a
 * write characteristic, and sending a byte array in packets. Scan results go into a set
 * deduplicated by address. connect stores the target address and opens a GATT connection; a
 * connected callback waits, runs service discovery with its own retry budget, and then hands every
 * characteristic to RapidKitBleCharacteristicSelector. Once one is chosen, the connect listener
 * gets true. Failures fall back to a full reconnect until the target address is cleared. Timers
 * and retries run as runnables on main-looper handlers, connection setup and teardown share
 * gattLock, and prepare must run before anything touches the adapter.
 */
package com.brirolin.ai.rapid_kit

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat
import androidx.core.util.Consumer

import com.brirolin.ai.rapid.kit.Logging

/**
 * Holds at most one target device, one GATT and one pending write at a time; the activity is the
 * context for connectGatt and for the permission checks.
 */
class RapidKitBleContext(private val activity: Activity) {
    companion object {
        private const val TAG = "_BleContext_"

        /**
         * Largest payload per characteristic write; for example 45 bytes go out as 20, 20 and 5.
         * The same value turns writeIndex into the packet number shown in the logs.
         */
        private const val PACKET_LENGTH = 20
        /**
         * Covers the whole write operation, not each packet: write starts this timer once and
         * writeNextPacket never restarts it.
         */
        private const val WRITE_TIMEOUT = 10000L
        /**
         * Started only in connect and cancelled only by success, disconnect or its own expiry, so
         * it bounds every reconnect and discovery retry made for one connect call.
         */
        private const val CONNECT_TIMEOUT = 180000L
        /**
         * Pause between ensureConnectionCleanup and the next connectInternal in retryConnection.
         */
        private const val RETRY_DELAY = 3000L

        /**
         * Per-attempt limit; startServiceDiscoveryInternal restarts it for every discovery
         * attempt.
         */
        private const val SERVICE_DISCOVERY_TIMEOUT = 10000L
        /**
         * retryServiceDiscovery increments the counter before comparing, so a connection gets
         * three discovery attempts (counter 0, 1, 2); the failure that takes the counter to 3
         * starts a reconnect.
         */
        private const val MAX_SERVICE_DISCOVERY_RETRIES = 3
        private const val SERVICE_DISCOVERY_RETRY_DELAY = 2000L
        /**
         * Wait between a successful connection and the first discoverServices call.
         */
        private const val SERVICE_DISCOVERY_INITIAL_DELAY = 5000L

        private const val GATT_ERROR_RETRY_DELAY = 3000L
        /**
         * Used by onServicesDiscovered before it reads the discovered service list.
         */
        private const val SERVICE_CHECK_DELAY = 1000L // Delay between service checks

        /**
         * Status codes compared with the status argument of the GATT callbacks. Only GATT_SUCCESS
         * and GATT_INTERNAL_ERROR change control flow; the others only select log text.
         */
        private const val GATT_SUCCESS = 0
        private const val GATT_INVALID_HANDLE = 1
        private const val GATT_READ_NOT_PERMIT = 2
        private const val GATT_WRITE_NOT_PERMIT = 3
        private const val GATT_INSUFFICIENT_AUTHENTICATION = 5
        private const val GATT_REQUEST_NOT_SUPPORTED = 6
        private const val GATT_INVALID_OFFSET = 7
        private const val GATT_CONN_TIMEOUT = 8
        private const val GATT_INVALID_ATTRIBUTE_LENGTH = 13
        private const val GATT_INSUFFICIENT_ENCRYPTION = 15

        private const val GATT_CONN_TERMINATE_LOCAL_HOST = 19  // Local host terminated connection
        private const val GATT_CONN_TERMINATE_PEER_USER = 22  //  Remote device terminated connection
        private const val GATT_CONN_FAIL_ESTABLISH = 62  // Connection failed to establish

        private const val GATT_ERROR = 133      // Connection rejected or unreachable
        private const val GATT_INTERNAL_ERROR = 257 // System Bluetooth stack internal error

        /**
         * Builds the text for logGattError. A code with no branch keeps its number, so 999 gives
         * "Unknown error (999)".
         */
        private fun getGattStatusDescription(status: Int): String {
            return when (status) {
                GATT_SUCCESS -> "Success"
                GATT_INVALID_HANDLE -> "Invalid handle"
                GATT_READ_NOT_PERMIT -> "Read not permitted"
                GATT_WRITE_NOT_PERMIT -> "Write not permitted"
                GATT_INSUFFICIENT_AUTHENTICATION -> "Authentication failed"
                GATT_REQUEST_NOT_SUPPORTED -> "Request not supported"
                GATT_INVALID_OFFSET -> "Invalid offset"
                GATT_INVALID_ATTRIBUTE_LENGTH -> "Invalid attribute length"
                GATT_INSUFFICIENT_ENCRYPTION -> "Insufficient encryption"
                GATT_CONN_FAIL_ESTABLISH -> "Failed to establish connection"
                GATT_CONN_TERMINATE_LOCAL_HOST -> "Local host terminated connection"
                GATT_CONN_TERMINATE_PEER_USER -> "Remote device terminated connection"
                GATT_ERROR -> "Connection rejected or device unreachable"
                GATT_CONN_TIMEOUT -> "Connection timeout"
                GATT_INTERNAL_ERROR -> "System Bluetooth stack internal error"
                else -> "Unknown error ($status)"
            }
        }
    }

    /**
     * Filled by scanCallback and emptied at each startDiscovery. Duplicates are detected by
     * address, not by BleDevice equality. nearbyDevices returns this same mutable set.
     */
    private val discoveredDevices = mutableSetOf<BleDevice>()

    /**
     * Set by prepare and again by resetBluetoothAdapter.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Null while Bluetooth is off, when the adapter has no LE scanner.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = null

    /**
     * Non-null only after discoverWriteCharacteristic has chosen a characteristic for the current
     * GATT. connect and both cleanup paths clear it. isConnected and writeNextPacket depend on it.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * The buffer being sent; writeIndex is the offset of the next unsent byte and advances only
     * when the stack accepts a packet.
     */
    private var writeData: ByteArray? = null
    private var writeIndex = 0

    /**
     * Guards startDiscovery and stopDiscovery against repeated calls, and makes scanCallback
     * ignore results that arrive after a stop.
     */
    private var isDiscovering = false
    /**
     * Set by connect and cleared by notifyConnectionSuccess or cleanupConnection. While it is
     * true, another connect call returns without touching its listener.
     */
    private var isConnecting = false
    /**
     * Allows one write at a time; it is also checked on the main looper to drop acknowledgements
     * that arrive after a write has ended.
     */
    private var isWriting = false
    /**
     * Passed unchanged to RapidKitBleCharacteristicSelector.select as the caller's preference.
     */
    private var preferWriteCharacteristicsList: List<String>? = null
    /**
     * Survives reconnects and discovery retries. Only cleanupConnection(true) clears it, and
     * retryConnection and connectInternal give up once it is null.
     */
    private var targetDeviceMacAddress: String? = null

    /**
     * The GATT created by the latest connectInternal. Cleanup paths set it to null, and the
     * delayed discovery step and discoverWriteCharacteristic read this field rather than the
     * callback argument.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Gets true from notifyConnectionSuccess, which clears it first, or false from
     * cleanupConnection(true).
     */
    private var connectListener: Consumer<Boolean>? = null
    /**
     * Gets the result of the current write from writeNextPacket, the write timeout or a failed
     * acknowledgement.
     */
    private var writeListener: Consumer<Boolean>? = null

    /**
     * Every handler posts to the main looper, so their runnables run one at a time on the main
     * thread. Each group of work has its own handler so removeCallbacksAndMessages(null) cancels
     * that group alone.
     */
    private val connectTimeoutHandler = Handler(Looper.getMainLooper())
    private val serviceDiscoveryTimeoutHandler = Handler(Looper.getMainLooper())
    private val writeTimeoutHandler = Handler(Looper.getMainLooper())
    private val writePacketHandler = Handler(Looper.getMainLooper())
    private val retryHandler = Handler(Looper.getMainLooper())
    private val serviceDiscoveryHandler = Handler(Looper.getMainLooper())

    private var retryCount = 0
    /**
     * Reset by startServiceDiscovery at each new connection and incremented by
     * retryServiceDiscovery.
     */
    private var serviceDiscoveryRetryCount = 0 // Service discovery retry counter

    /**
     * Holds the delayed reconnect posted by retryConnection.
     */
    private val retryConnectHandler = Handler(Looper.getMainLooper())
    /**
     * True only while ensureConnectionCleanup runs. That method holds gattLock throughout, so
     * other threads block on the lock instead of seeing it; the flag stops nested calls on the
     * same thread.
     */
    private var isCleaningUp = false
    /**
     * Kotlin synchronized uses JVM monitors, which are reentrant, so disconnect and
     * connectInternal can call cleanupConnection while already holding this lock.
     */
    private val gattLock = Any()

    /**
     * Set by disconnect and cleared by connect. While it is true, a STATE_DISCONNECTED callback
     * ends quietly instead of reconnecting.
     */
    private var isActiveDisconnecting = false

    private fun log(string: String) {
        Logging.i(TAG, string)
    }

    /**
     * The same instance must go to startScan and stopScan so that the scanner can match the stop
     * request to this scan.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            // Double check discovering state
            if (!isDiscovering) {
                return
            }

            val device = result.device
            // A device that advertises no name is stored with an empty name.
            val deviceName = device.name ?: ""
            val deviceAddress = device.address

            // Check if device already exists
            if (discoveredDevices.none { it.address == deviceAddress }) {
                log("[Discovery] New device found - Name: $deviceName, Address: $deviceAddress")
                discoveredDevices.add(BleDevice(deviceName, deviceAddress))
            }
        }
    }

    /**
     * Receives GATT events on the platform's callback thread. Only onCharacteristicWrite moves its
     * work to the main looper; the other callbacks act directly.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // States other than connected and disconnected are ignored.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // A connected state with a failing status counts as a failed connection and
                    // leads to a full reconnect.
                    if (status == GATT_SUCCESS) {
                        log("[Connection] Success - Starting service discovery in ${SERVICE_DISCOVERY_INITIAL_DELAY}ms")
                        // Asks the stack to drop cached services through refreshDeviceCache before
                        // the delayed discovery; the result is ignored here.
                        refreshDeviceCache(gatt)

                        // Delay service discovery after connection success
                        serviceDiscoveryHandler.removeCallbacksAndMessages(null)
                        serviceDiscoveryHandler.postDelayed({
                            // Reads the field rather than the callback's gatt, so the discovery
                            // uses the connection this class currently holds.
                            val currentGatt = bluetoothGatt
                            if (currentGatt != null) {
                                startServiceDiscovery(currentGatt)
                            } else {
                                log("[Connection] No available GATT instance")
                                retryConnection()
                            }
                        }, SERVICE_DISCOVERY_INITIAL_DELAY)
                    } else {
                        logGattError("Connection", status)
                        retryConnection()
                    }
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Pending discovery runnables are useless once the link is down, so they are
                    // cancelled whether or not a reconnect follows.
                    serviceDiscoveryHandler.removeCallbacksAndMessages(null)
                    if (!isActiveDisconnecting) {
                        // Only this status re-fetches the adapter and scanner before the
                        // reconnect; any other unexpected disconnect goes straight to
                        // retryConnection.
                        if (status == GATT_INTERNAL_ERROR) {  // 257
                            log("[Connection] Internal error detected - Resetting Bluetooth adapter")
                            resetBluetoothAdapter()
                        }
                        retryConnection()
                    } else {
                        log("[Connection] Active disconnection completed")
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == GATT_SUCCESS) {
                log("[ServiceDiscovery] Services discovered successfully")
                // This attempt has answered, so its timeout must not start another retry.
                serviceDiscoveryTimeoutHandler.removeCallbacksAndMessages(null)

                // Waits 1000 ms after a successful discovery before reading gatt.services. An
                // empty list then counts as a failed attempt. A disconnect or cleanup in the wait
                // cancels the check with the other discovery work.
                serviceDiscoveryHandler.postDelayed({
                    val services = gatt?.services
                    log("[ServiceDiscovery] Found ${services?.size ?: 0} services")

                    if (services.isNullOrEmpty()) {
                        log("[ServiceDiscovery] No services found - Retrying discovery")
                        gatt?.let {
                            // Both branches retry in the same way; the refresh result only changes
                            // the log.
                            if (refreshDeviceCache(it)) {
                                retryServiceDiscovery(it)
                            } else {
                                log("[ServiceDiscovery] Cache refresh failed - Retrying discovery")
                                retryServiceDiscovery(it)
                            }
                        }
                        return@postDelayed
                    }

                    // From here the chosen characteristic is read from bluetoothGatt, not from
                    // this callback's gatt.
                    discoverWriteCharacteristic()
                }, SERVICE_CHECK_DELAY)
            } else {
                // A failing status uses up one attempt from the discovery budget, after a cache
                // refresh whose result is ignored.
                logGattError("Service discovery", status)
                gatt?.let {
                    refreshDeviceCache(it)
                    retryServiceDiscovery(it)
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // The write state is kept on the main thread with the write timeout; an acknowledgement
            // that lands after cleanupWrite is dropped.
            writePacketHandler.post {
                // Each success starts the next packet, so packets go out strictly one after
                // another, each after the stack acknowledges the previous one.
                if (!isWriting) return@post
                if (status == GATT_SUCCESS) {
                    log("[Write] Packet ${writeIndex / PACKET_LENGTH + 1} written successfully")
                    writeNextPacket()
                } else {
                    logGattError("Characteristic write", status)
                    // A rejected packet ends the whole write; nothing is resent.
                    writeListener?.accept(false)
                    cleanupWrite()
                }
            }
        }
    }


    /**
     * Must run before any call that uses the adapter or scanner; otherwise the lateinit adapter
     * throws.
     */
    fun prepare() {
        // The scanner is fetched only here and in resetBluetoothAdapter. If Bluetooth was off at
        // this point, the scanner stays null and scans do nothing until prepare runs again.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * Requires a finished connect: without a write characteristic, the first writeNextPacket
     * reports false at once. A call made while a write is running gets false and leaves that write
     * untouched.
     */
    fun write(data: ByteArray, listener: Consumer<Boolean>?) {
        if (isWriting) {
            log("[Write] Aborted - Write operation already in progress")
            listener?.accept(false)
            return
        }
        log("[Write] Starting write operation - Data length: ${data.size}")

        isWriting = true
        writeData = data
        writeIndex = 0
        writeListener = listener

        // Clear any existing handlers
        writePacketHandler.removeCallbacksAndMessages(null)
        writeTimeoutHandler.removeCallbacksAndMessages(null)

        // One timer for the whole transfer: if the last acknowledgement has not come within 10 s
        // of this call, the listener gets false.
        writeTimeoutHandler.postDelayed({
            log("[Write] Operation timeout")
            writeListener?.accept(false)
            cleanupWrite()
        }, WRITE_TIMEOUT)

        // The first packet is sent on the caller's thread; the later ones are sent from the main
        // looper after each acknowledgement.
        writeNextPacket()
    }

    /**
     * Sends one packet per call. It ends the write with false when data or the characteristic is
     * missing or the stack refuses a packet, and with true once every byte has been accepted.
     */
    private fun writeNextPacket() {
        val data = writeData ?: run {
            log("[Write] Aborted - Missing data or characteristic")
            writeListener?.accept(false)
            cleanupWrite()
            return
        }

        if (writeCharacteristic == null) {
            log("[Write] Aborted - Missing data or characteristic")
            writeListener?.accept(false)
            cleanupWrite()
            return
        }

        // Completion is found on the call after the last acknowledgement. For 45 bytes, offsets
        // 0–19, 20–39 and 40–44 are sent, and the third acknowledgement sees writeIndex 45 and
        // reports true. An empty array reports true at once, without any write.
        if (writeIndex >= data.size) {
            log("[Write] Completed - All packets sent successfully")
            writeListener?.accept(true)
            cleanupWrite()
            return
        }

        // Only the last packet can be short: with 45 bytes and writeIndex 40, chunkSize is min(20,
        // 5) = 5.
        val chunkSize = minOf(PACKET_LENGTH, data.size - writeIndex)
        val packet = data.copyOfRange(writeIndex, writeIndex + chunkSize)

        log("[Write] Sending packet ${writeIndex / PACKET_LENGTH + 1} - Size: $chunkSize")

        writeCharacteristic?.setValue(packet)
        // The value is put on the characteristic first and then queued. A false return, or a
        // missing GATT, abandons the write without retrying.
        val result = bluetoothGatt?.writeCharacteristic(writeCharacteristic) ?: false

        if (result) {
            writeIndex += chunkSize
        } else {
            log("[Write] Failed - Unable to write characteristic")
            writeListener?.accept(false)
            cleanupWrite()
        }
    }

    /**
     * Only resets state and cancels the timers; callers report the result to writeListener before
     * calling it.
     */
    private fun cleanupWrite() {
        isWriting = false
        writeData = null
        writeIndex = 0
        writeTimeoutHandler.removeCallbacksAndMessages(null)
        writePacketHandler.removeCallbacksAndMessages(null)
    }

    fun isConnected(macAddress: String): Boolean {
        // True only when a characteristic was chosen after a connect to this exact address string;
        // addresses that differ only in letter case count as different.
        return macAddress == targetDeviceMacAddress && writeCharacteristic != null
    }

    fun connect(
        macAddress: String,
        characteristicsList: List<String>?,
        listener: Consumer<Boolean>?
    ) {
        // A second call made during a connection is ignored, and its listener is never called.
        if (isConnecting) {
            log("[Connect] Aborted - Connection already in progress")
            return
        }
        log("[Connect] Initiating connection to device: $macAddress")

        // Reset all states before new connection
        isActiveDisconnecting = false
        isConnecting = true
        retryCount = 0
        // Clearing this makes isConnected false until a characteristic is chosen for the new
        // connection.
        writeCharacteristic = null
        connectListener = listener
        preferWriteCharacteristicsList = characteristicsList
        log("[Connect] Preferred write characteristics list: $characteristicsList")

        targetDeviceMacAddress = macAddress

        // The timer is armed before the first connection attempt, so slow setup and any retries
        // share the same 180 s.
        startConnectTimer()
        connectInternal()
    }

    private fun startConnectTimer() {
        connectTimeoutHandler.removeCallbacksAndMessages(null)
        connectTimeoutHandler.postDelayed({
            log("[Connect] Connection timeout reached")
            handleConnectTimeout()
        }, CONNECT_TIMEOUT)
    }

    /**
     * Closes any open GATT, then cleanupConnection(true) clears the target so queued or later
     * retries stop, and sends false to the connect listener.
     */
    private fun handleConnectTimeout() {
        log("[Connect] Handling connection timeout")
        disconnectInternal()
        cleanupConnection(true)
    }

    private fun startServiceDiscoveryTimer() {
        serviceDiscoveryTimeoutHandler.removeCallbacksAndMessages(null)
        serviceDiscoveryTimeoutHandler.postDelayed({
            log("[ServiceDiscovery] Discovery timeout reached")
            handleServiceDiscoveryTimeout()
        }, SERVICE_DISCOVERY_TIMEOUT)
    }

    /**
     * A discovery that never answers counts as one failed attempt, like a failing status. Without
     * a GATT, it reconnects instead.
     */
    private fun handleServiceDiscoveryTimeout() {
        log("[ServiceDiscovery] Handling discovery timeout")
        bluetoothGatt?.let {
            retryServiceDiscovery(it)
        } ?: run {
            log("[ServiceDiscovery] No GATT instance available - Retrying connection")
            retryConnection()
        }
    }

    /**
     * Only re-reads the default adapter and its LE scanner, then blocks the calling thread for 500
     * ms; any exception is logged and swallowed.
     */
    private fun resetBluetoothAdapter() {
        try {
            log("[BluetoothAdapter] Resetting adapter")
            // 通过 BluetoothAdapter 重新初始化
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

            // 等待系统处理完成
            Thread.sleep(500)
            log("[BluetoothAdapter] Reset completed")
        } catch (e: Exception) {
            log("[BluetoothAdapter] Failed to reset adapter")
        }
    }

    /**
     * Cancels queued retries, discovery and write work, closes the GATT and clears the connection
     * fields. It keeps gattLock for about 400 ms of sleeps, during which connectInternal and
     * cleanupConnection on other threads wait.
     */
    private fun ensureConnectionCleanup() {
        synchronized(gattLock) {
            if (isCleaningUp) {
                log("[Cleanup] Already in progress")
                return
            }
            isCleaningUp = true

            log("[Cleanup] Starting connection cleanup")
            try {
                // Cancel all handlers
                retryConnectHandler.removeCallbacksAndMessages(null)
                retryHandler.removeCallbacksAndMessages(null)
                serviceDiscoveryTimeoutHandler.removeCallbacksAndMessages(null)
                serviceDiscoveryHandler.removeCallbacksAndMessages(null)
                writeTimeoutHandler.removeCallbacksAndMessages(null)
                writePacketHandler.removeCallbacksAndMessages(null)

                // The GATT is disconnected before it is closed, with a short pause after each
                // step.
                bluetoothGatt?.let { gatt ->
                    try {
                        // Enforce disconnection
                        gatt.disconnect()
                        Thread.sleep(100)  // Give system time to process
                        gatt.close()
                        Thread.sleep(100)  // Allow system to release resources
                        log("[Cleanup] GATT connection closed")
                    } catch (e: Exception) {
                        log("[Cleanup] Error during GATT cleanup")
                    }
                }

                // Cleared even if disconnect or close threw, so the next connectInternal always
                // creates a new GATT.
                bluetoothGatt = null
                writeCharacteristic = null

                // Give the system time to settle
                Thread.sleep(200)

                log("[Cleanup] Connection cleanup completed")
            } finally {
                // Resets the flag even when a step throws, so later cleanups and connects are not
                // blocked.
                isCleaningUp = false
            }
        }
    }

    /**
     * Drops the current GATT and reconnects to the stored address after RETRY_DELAY. Nothing here
     * counts reconnects; they stop only when the target address is cleared or the queued retry is
     * cancelled.
     */
    private fun retryConnection() {
        if (targetDeviceMacAddress == null) {
            log("[BLE] 重试失败 - 设备地址未找到")
            cleanupConnection(true)
            return
        }

        log("[BLE] 准备重试连接")

        // 取消所有待处理的操作
        retryConnectHandler.removeCallbacksAndMessages(null)
        serviceDiscoveryHandler.removeCallbacksAndMessages(null)
        serviceDiscoveryTimeoutHandler.removeCallbacksAndMessages(null)

        // 强制完成当前清理
        ensureConnectionCleanup()

        // 延迟后重新连接
        retryConnectHandler.postDelayed({
            // Checked under the lock, so the reconnect cannot overlap a cleanup run by another
            // thread.
            synchronized(gattLock) {
                if (!isCleaningUp) {
                    log("[BLE] 执行重试")
                    connectInternal()
                } else {
                    log("[BLE] 由于正在清理,跳过重试")
                }
            }
        }, RETRY_DELAY)
    }

    /**
     * Creates a new GATT for the stored address over LE with autoConnect false; the connection
     * outcome then arrives in gattCallback. If creating it throws, cleanupConnection runs without
     * notifying the listener, and the target address is kept.
     */
    private fun connectInternal() {
        synchronized(gattLock) {
            if (isCleaningUp) {
                log("[BLE] 清理过程中无法连接")
                return
            }

            // The local copy lets the null check smart-cast the value used by getRemoteDevice.
            val targetDeviceMacAddress = this.targetDeviceMacAddress
            if (targetDeviceMacAddress == null) {
                log("[BLE] 无法连接 - 设备地址为空")
                cleanupConnection(true)
                return
            }

            try {
                val device = bluetoothAdapter.getRemoteDevice(targetDeviceMacAddress)
                // 确保使用TRANSPORT_LE
                bluetoothGatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE).apply {
                    // 请求高连接优先级
                    this?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                }
                log("[BLE] 开始连接: GATT = $bluetoothGatt")
            } catch (e: Exception) {
                log("[BLE] 创建GATT连接失败")
                cleanupConnection()
            }
        }
    }

    /**
     * Stops the connect timer and marks the disconnect as intended, so the disconnected callback
     * does not reconnect. The target address and the connect listener are kept, and no result is
     * reported.
     */
    fun disconnect() {
        log("[Disconnect] Initiating active disconnection")
        connectTimeoutHandler.removeCallbacksAndMessages(null)
        synchronized(gattLock) {
            isActiveDisconnecting = true
            disconnectInternal()
            cleanupConnection()
        }
    }

    /**
     * Does not take gattLock itself. disconnect calls it while holding the lock;
     * handleConnectTimeout calls it from the main looper without the lock.
     */
    private fun disconnectInternal() {
        bluetoothGatt?.let { gatt ->
            try {
                gatt.disconnect()
                Thread.sleep(100)  // 给系统时间处理断开请求
                gatt.close()
                log("[Disconnect] GATT connection closed")
            } catch (e: Exception) {
                log("[Disconnect] Error during disconnection")
            }
        }
        bluetoothGatt = null
    }

    /**
     * Resets connection state and cancels queued work without closing the GATT, so callers that
     * own an open connection close it first. With notifyResult, it also ends the connect request
     * by clearing the target and reporting false.
     */
    private fun cleanupConnection(notifyResult: Boolean = false) {
        synchronized(gattLock) {
            log("[Cleanup] Starting connection cleanup (notifyResult: $notifyResult)")
            isConnecting = false
            writeCharacteristic = null
            bluetoothGatt = null
            serviceDiscoveryTimeoutHandler.removeCallbacksAndMessages(null)
            serviceDiscoveryHandler.removeCallbacksAndMessages(null)
            retryHandler.removeCallbacksAndMessages(null)
            retryConnectHandler.removeCallbacksAndMessages(null)
            cleanupWrite()

            if (notifyResult) {
                log("[Cleanup] Clearing device information")
                targetDeviceMacAddress = null
                preferWriteCharacteristicsList = null
                connectListener?.accept(false)
            }
            log("[Cleanup] Connection cleanup completed")
        }
    }

    fun startDiscovery() {
        // A second start keeps the running scan and its results.
        if (isDiscovering) {
            return
        }
        log("[Discovery] Starting device discovery")
        isDiscovering = true
        // Results from the previous scan are dropped when a new one starts.
        discoveredDevices.clear()
        // No filters or settings are given, so every advertising device in range is reported. When
        // the scanner is null, the state still becomes discovering but no scan runs.
        bluetoothLeScanner?.startScan(scanCallback)
    }

    fun stopDiscovery() {
        if (!isDiscovering) {
            return
        }
        log("[Discovery] Stopping device discovery")
        isDiscovering = false
        bluetoothLeScanner?.stopScan(scanCallback)
    }

    fun nearbyDevices(): Set<BleDevice> {
        // This is the live set, so callers see devices added later and removed by the next
        // startDiscovery.
        return discoveredDevices
    }

    fun isBluetoothEnabled(): Boolean {
        // Needs prepare first, because the lateinit adapter throws before it is set.
        val enabled = bluetoothAdapter.isEnabled
        log("[Bluetooth] Adapter state: ${if (enabled) "enabled" else "disabled"}")
        return enabled
    }

    fun permissionGranted(): Boolean {
        // Android 12 (API S) and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier
        // versions need only fine location. This only checks permissions and never requests them.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scanPermission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_SCAN
            )
            val connectPermission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            scanPermission == PackageManager.PERMISSION_GRANTED &&
                    connectPermission == PackageManager.PERMISSION_GRANTED
        } else {
            val locationPermission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            locationPermission == PackageManager.PERMISSION_GRANTED
        }
        log("[Permission] Bluetooth permission state: ${if (granted) "granted" else "denied"}")
        return granted
    }

    private fun logGattError(operation: String, status: Int) {
        log("[GATT] $operation failed: ${getGattStatusDescription(status)} (Status: $status)")
    }

    /**
     * Each connection starts a fresh budget of three discovery attempts.
     */
    private fun startServiceDiscovery(gatt: BluetoothGatt) {
        serviceDiscoveryRetryCount = 0
        startServiceDiscoveryInternal(gatt)
    }

    private fun startServiceDiscoveryInternal(gatt: BluetoothGatt) {
        // The timer starts before discoverServices, so a call that returns false or never answers
        // still ends in a retry through the timeout.
        startServiceDiscoveryTimer()
        log("[ServiceDiscovery] Starting discovery (Attempt ${serviceDiscoveryRetryCount + 1})")
        gatt.discoverServices()
    }

    private fun retryServiceDiscovery(gatt: BluetoothGatt) {
        serviceDiscoveryRetryCount++
        if (serviceDiscoveryRetryCount < MAX_SERVICE_DISCOVERY_RETRIES) {
            log("[ServiceDiscovery] Scheduling retry in ${SERVICE_DISCOVERY_RETRY_DELAY}ms (Attempt ${serviceDiscoveryRetryCount + 1})")
            // Removing pending runnables keeps only one retry queued, even when a timeout and a
            // failing callback both report the same attempt.
            serviceDiscoveryHandler.removeCallbacksAndMessages(null)
            serviceDiscoveryHandler.postDelayed({
                startServiceDiscoveryInternal(gatt)
            }, SERVICE_DISCOVERY_RETRY_DELAY)
        } else {
            log("[ServiceDiscovery] Max retry attempts reached - Retrying connection")
            retryConnection()
        }
    }

    /**
     * Lists the characteristics of every service as selector candidates and keeps the platform
     * objects in a parallel list. The selector's choice is mapped back by index and stored as the
     * write characteristic, and then connect success is reported. Having no services or no
     * acceptable candidate leads to a reconnect.
     */
    private fun discoverWriteCharacteristic() {
        val services = bluetoothGatt?.services
        log("[CharacteristicDiscovery] Services status - Available: ${services != null}, Count: ${services?.size ?: 0}")

        if (services.isNullOrEmpty()) {
            log("[CharacteristicDiscovery] No services found - Retrying connection")
            retryConnection()
            return
        }

        log("[CharacteristicDiscovery] Processing ${services.size} services")
        val candidates = ArrayList<RapidKitBleCharacteristicSelector.Candidate>()
        val gattCharacteristics = ArrayList<BluetoothGattCharacteristic>()

        services.forEach { service ->
            val serviceUuid = service.uuid
            val isPrimary = service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY
            log("[CharacteristicDiscovery] Service - UUID: $serviceUuid, Primary: $isPrimary")

            service.characteristics.forEach { characteristic ->
                val characteristicUuid = characteristic.uuid.toString()
                val properties = characteristic.properties
                val score = RapidKitBleCharacteristicSelector.calculateScore(properties)

                log(
                    "[CharacteristicDiscovery] Characteristic - UUID: $characteristicUuid, " +
                        "Properties: $properties, Flags: ${RapidKitBleCharacteristicSelector.formatProperties(properties)}, " +
                        "Score: $score"
                )

                candidates.add(
                    RapidKitBleCharacteristicSelector.Candidate(
                        uuid = characteristicUuid,
                        properties = properties,
                        serviceUuid = service.uuid.toString(),
                        index = gattCharacteristics.size
                    )
                )
                gattCharacteristics.add(characteristic)
            }
        }

        // Returns null when no candidate qualifies; that counts as a failed connection.
        val selection = RapidKitBleCharacteristicSelector.select(candidates, preferWriteCharacteristicsList)
        if (selection == null) {
            log("[CharacteristicDiscovery] No writable characteristic found")
            retryConnection()
            return
        }

        val selectedCharacteristic = gattCharacteristics[selection.candidate.index]
        // The selector decides from the property flags whether packets are sent without response
        // or with the default acknowledged write.
        selectedCharacteristic.writeType = if (RapidKitBleCharacteristicSelector.prefersWriteNoResponse(selection.candidate.properties)) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        // Assigning this is what makes isConnected true and lets write send packets.
        writeCharacteristic = selectedCharacteristic

        log(
            "[CharacteristicDiscovery] Selected ${selection.reason.name.lowercase()} characteristic: " +
                "uuid=${selection.candidate.uuid}, service=${selection.candidate.serviceUuid}, " +
                "flags=${RapidKitBleCharacteristicSelector.formatProperties(selection.candidate.properties)}, " +
                "score=${selection.score}, writeType=${selectedCharacteristic.writeType}"
        )
        notifyConnectionSuccess()
    }

    /**
     * Cancels the connect timer and clears isConnecting, then sends true exactly once, because the
     * listener field is cleared before it is called.
     */
    private fun notifyConnectionSuccess() {
        log("[NotifyConnectionSuccess] Notifying connection success ============")

        // Cancel connect timer
        connectTimeoutHandler.removeCallbacksAndMessages(null)
        isConnecting = false

        // Clear listener before callback to prevent multiple calls
        val listener = connectListener
        connectListener = null
        listener?.accept(true)
    }

    /**
     * Calls a public no-argument refresh method on the GATT by reflection. It returns false if the
     * GATT is null, the method is missing, its return type is not primitive boolean, or the call
     * throws. After a successful refresh it blocks the calling thread for 200 ms.
     */
    private fun refreshDeviceCache(gatt: BluetoothGatt?): Boolean {
        if (gatt == null) {
            log("[CacheRefresh] Aborted - GATT instance is null")
            return false
        }

        return try {
            log("[CacheRefresh] Attempting to refresh device cache")

            val method = try {
                gatt.javaClass.getMethod("refresh")
            } catch (e: Exception) {
                log("[CacheRefresh] Method not found - Device might not support cache refresh")
                return false
            }

            // Boolean::class.java is the primitive boolean class, so a method returning a boxed
            // Boolean is rejected here.
            if (method.returnType != Boolean::class.java) {
                log("[CacheRefresh] Unexpected return type: ${method.returnType}")
                return false
            }

            val result = try {
                // invoke returns a boxed value; anything that is not a Boolean counts as a failed
                // refresh.
                method.invoke(gatt) as? Boolean ?: false
            } catch (e: Exception) {
                log("[CacheRefresh] Failed to invoke refresh method")
                return false
            }

            log("[CacheRefresh] Cache refresh ${if (result) "successful" else "failed"}")

            // 刷新成功后添加延迟
            if (result) {
                try {
                    // 等待系统级的缓存清理完成
                    Thread.sleep(200)
                } catch (e: InterruptedException) {
                    log("[CacheRefresh] Sleep interrupted during cache clearing")
                }
            }

            result
        } catch (e: Throwable) {
            log("[CacheRefresh] Unexpected error during cache refresh")
            false
        }
    }
}
