package com.brirolin.ai.rapid.kit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * ## 描述
 * 管道，通过管道可传输 AI 数据
 *
 * ## 流程
 * ### 发端
 * 1. [Pipe.prepareToken] 拿 TOKEN
 * 2. [Pipe.create] 获取 Pipe 对象
 * 3. [Pipe.instruct] 发送指令数据
 * 4. [Pipe.destroy] 销毁 [Pipe] 对象
 * ### 收端
 * 1. [Pipe.create] 获取 Pipe 对象
 * 2. [Pipe.listen] 监听状态
 * 3. [Pipe.establish] 建立链接
 * 4. [Pipe.abolish] 解除链接
 * 5. [Pipe.destroy] 销毁 [Pipe] 对象
 */
class Pipe private constructor(
    /**
     * 音视频设备Id
     */
    private val deviceId: String
) {

    // 内部维护的状态回调
    @Volatile
    private var stateCallback: ((PipeState) -> Unit)?

    @Volatile
    private var nativePtr: Long = nativeCreate(deviceId)

    init {

        // This must be assigned here because the property has no initializer. Status changes that
        // arrive before listen find no callback and are ignored.
        stateCallback = null

    }

    /**
     * 获取底层的管道指针
     */
    fun getNativePointer(): Long {
        return nativePtr;
    }

    internal val nativePointer: Long
        get() = nativePtr

    /**
     * 获取当前管道的状态
     *
     * @return 管道状态
     */
    fun currentState(): PipeState {

        val value = nativeGetStatus(nativePtr);

        return PipeState.fromValue(value);
    }

    /**
     * 查询当前管道的有效状态
     *
     * @return true：有效，false：无效
     */
    fun isEstablished(): Boolean {
        return currentState() == PipeState.ESTABLISHED
    }

    /**
     * 建立链接
     */
    fun establish() {
        nativeEstablish(nativePtr)
    }

    /**
     * 解除链接
     */
    fun abolish() {
        nativeAbolish(nativePtr)
    }

    /**
     * 启用局域网模式
     */
    fun enableLanMode() {
        nativeEnableLanMode(nativePtr, 1)
    }

    /**
     * 强制设置传输协议
     */
    fun setTransportMode(mode: Int) {
        nativeSetTransportMode(nativePtr, mode)
    }

    /**
     * 监听管道状态变化，状态定义为 [PipeState]
     */
    fun listen(callback: (PipeState) -> Unit) {
        stateCallback = callback;
        // The callback is stored before native registration, so the first reported state already
        // has a receiver.
        nativeSetStatusCallback(nativePtr);
    }

    /**
     * 发出 AI 指令数据
     *
     * @param id             指令 Id
     * @param data           数据内容，为 null 时发送空数据
     * @param timeoutSeconds 指令超时时间（秒）
     * @return 执行结果；管道未建立时立即返回错误码 1，成功时为 0 并带有响应数据
     */
    suspend fun instruct(
        id: Int,
        data: ByteArray?,
        timeoutSeconds: Int = 5
    ): Resp<ByteArray> {

        /// 要求管道必须已经建立
        if (!isEstablished()) {
            return Resp.error(1, "not established")
        }

        return withContext(Dispatchers.IO) {
            // This suspends until the native callback fires. Resuming the same continuation a
            // second time throws IllegalStateException.
            suspendCancellableCoroutine { continuation ->

                nativeInstructRequest(
                    nativePtr,
                    id,
                    data ?: ByteArray(0),
                    timeoutSeconds
                ) { code, resp ->

                    if (code == 0) {
                        // A successful reply without data becomes an empty array, so callers never
                        // receive null.
                        continuation.resume(Resp.success(resp ?: ByteArray(0)))
                    } else {
                        // The native failure code is passed through with an empty message.
                        continuation.resume(Resp.error(code, ""))
                    }
                }

            }
        }

    }

    /**
     * 销毁当前管道
     */
    fun destroy() {
        // Once the pointer is cleared, repeated destroy calls do nothing.
        if (nativePtr == 0L)
            return

        nativeDestroy(nativePtr)

        nativePtr = 0L
    }

    // 由底层回调
    private fun onStatusChanged(state: Int) {
        // This is invoked only from native code, so its name and signature must stay. Unknown
        // state integers arrive as UNDEFINED.
        stateCallback?.invoke(PipeState.fromValue(state))
    }

    /**
     * JNI binds these by package, class and method name, so renaming or moving them breaks native
     * linkage.
     */
    private external fun nativeAbolish(pipePtr: Long)

    private external fun nativeCreate(deviceId: String): Long

    private external fun nativeDestroy(pipePtr: Long)

    private external fun nativeEnableLanMode(pipePtr: Long, enable: Int)

    private external fun nativeEstablish(pipePtr: Long)

    private external fun nativeGetStatus(pipePtr: Long): Int

    private external fun nativeInstructRequest(
        pipePtr: Long,
        id: Int,
        buffer: ByteArray,
        timeoutSeconds: Int,
        callback: (Int, ByteArray?) -> Unit
    )

    private external fun nativeSetStatusCallback(pipePtr: Long)

    private external fun nativeSetTransportMode(pipePtr: Long, mode: Int)

    companion object {

        /**
         * 去平台获取通行 Token
         *
         * @param deviceId 设备Id
         */
        @JvmStatic
        external fun prepareToken(deviceId: String)

        /**
         * 创建管道
         *
         * @param deviceId 设备Id
         *
         * @return Pipe 管道对象
         */
        fun create(deviceId: String): Pipe {

            return Pipe(deviceId)
        }

    }

}
