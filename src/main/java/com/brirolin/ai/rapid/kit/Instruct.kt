package com.brirolin.ai.rapid.kit

import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Instruct 接口，用于向远端设备发起信令请求，并接收外部数据推送。
 * 内部通过 JNI 调用 native API。
 */
class Instruct private constructor(private val pipe: Pipe) {

    /**
     * The native handle is created from the pipe's native pointer as soon as the instance is
     * built, and it is reset to 0 by destroy.
     */
    private var nativePtr: Long = nativeCreate(pipe.getNativePointer())

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // 单次请求回调，发起 request 时赋值，response 回来后清空
    private var pendingCallback: ((Resp<String>) -> Unit)? = null

    // Requests take turns on the single callback slot.
    private val requestTurn = Mutex()

    // 外部数据监听器
    private var externalDataListener: ((UInt, UInt, ByteArray) -> Unit)? = null

    /**
     * 发送 Instruct 信令（协程版）。
     * 挂起直到收到响应。
     */
    suspend fun requestStandard(name: String, params: String): Resp<String> {
        return withContext(Dispatchers.IO) {
            // Only one callback slot exists, so only one request can be awaited at a time; a
            // concurrent request waits for its turn until the one before it is answered. The slot
            // is set under the lock before nativeRequest, and onNativeResponse takes the same
            // lock, so a response cannot be handled before the slot is filled.
            requestTurn.withLock {
                suspendCancellableCoroutine { cont ->
                    synchronized(this@Instruct) {
                        pendingCallback = { resp ->
                            cont.resume(resp)
                        }
                        nativeRequest(nativePtr, name, params)
                    }
                }
            }
        }
    }

    /**
     * 发送 Instruct 信令（回调版）。
     * 在 Main 线程回调。
     */
    fun requestStandard(name: String, params: String, callback: (Resp<String>) -> Unit) {
        // Each call launches in a new Main scope. The request itself runs on IO, and the callback
        // is invoked on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val resp = requestStandard(name, params)
            callback(resp)
        }
    }

    /**
     * 设置外部数据监听器。
     * 收到的外部数据回调到此处。
     */
    fun setExternalDataListener(listener: ((UInt, UInt, ByteArray) -> Unit)?) {
        externalDataListener = listener
        // This toggles the listener on the pipe's native pointer, not on this instance's, and
        // enables it only while a listener is set.
        nativeSetExternalDataListener(pipe.getNativePointer(), listener != null)
    }

    /**
     * 释放资源。
     */
    fun destroy() {
        // The listener is detached before release. Zeroing nativePtr makes a repeated destroy do
        // nothing.
        setExternalDataListener(null)
        if (nativePtr != 0L) {
            nativeRelease(nativePtr)
            nativePtr = 0L
        }
    }

    // ── 以下方法被 JNI 层回调，请勿手动调用 ──

    /**
     * Native 层通知 Instruct 响应结果。
     * 由 JNI 层调用。
     */
    @Suppress("unused")
    fun onNativeResponse(jsonStr: String) {
        synchronized(this) {
            try {
                val jsonObj = json.parseToJsonElement(jsonStr).jsonObject
                // The code is read as text, so 0 and "0" both count as success. A missing or
                // non-numeric code becomes -1.
                val code = jsonObj["code"]?.jsonPrimitive?.content?.toIntOrNull() ?: -1
                if (code == 0) {
                    val data = jsonObj["data"]
                    val dataStr = if (data != null) {
                        // The data is re-encoded as JSON text, so {"a":1} becomes the string
                        // {"a":1}. Missing data gives "".
                        json.encodeToString(JsonElement.serializer(), data)
                    } else {
                        ""
                    }
                    pendingCallback?.invoke(Resp.success(dataStr))
                } else {
                    pendingCallback?.invoke(Resp.error(code, ""))
                }
            } catch (e: Exception) {
                // Any parse failure is reported as -999.
                pendingCallback?.invoke(Resp.error(-999, ""))
            } finally {
                // The slot is cleared in every case, so a second response for the same request is
                // dropped.
                pendingCallback = null
            }
        }
    }

    /**
     * 收到外部推送数据（回调外部监听器）。
     */
    @Suppress("unused")
    fun onExternalData(data1: Int, data2: Int, buffer: ByteArray) {
        // The conversion keeps the bits, so -1 arrives as 4294967295.
        externalDataListener?.invoke(data1.toUInt(), data2.toUInt(), buffer)
    }

    internal fun getNativePointer(): Long = nativePtr

    // ── Native 方法声明 ──

    private external fun nativeCreate(pipePtr: Long): Long
    private external fun nativeRelease(instructPtr: Long)
    private external fun nativeRequest(instructPtr: Long, name: String, params: String)
    private external fun nativeSetExternalDataListener(pipePtr: Long, enabled: Boolean)

    companion object {
        // 状态码
        const val RAPID_Core_InstructState_RESPONSE_SUCCESS = 0
        const val RAPID_Core_InstructState_TRANSPORT_UNAVAILABLE = 1
        const val RAPID_Core_InstructState_RESPONSE_TIMEOUT = 2
        const val RAPID_Core_InstructState_DUPLICATE_INSTRUCT = 3
        const val RAPID_Core_InstructState_FAILED_INSTRUCT = 4
        const val RAPID_Core_InstructState_UNKNOWN = 5
        const val RAPID_Core_InstructState_DEVICE_IN_PROGRESS = 6
        const val RAPID_Core_InstructState_DEVICE_ERROR_HEADER = 7
        const val RAPID_Core_InstructState_DEVICE_UNSUPPORT_CMD = 8
        const val RAPID_Core_InstructState_DEVICE_INVALID_PARAM = 9
        const val RAPID_Core_InstructState_DEVICE_LACK_OF_RESOURCE = 10
        const val RAPID_Core_InstructState_DEVICE_ERROR_INTERNAL = 11
        const val RAPID_Core_InstructState_DEVICE_NOT_ALLOWED = 12

        /**
         * 创建 Instruct 实例。
         */
        fun create(pipe: Pipe): Instruct {
            return Instruct(pipe)
        }
    }
}
