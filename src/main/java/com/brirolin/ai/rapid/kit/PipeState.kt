/*
 * Maps the integer status codes that Pipe reads from its native layer, through both polling and
 * status callbacks, to named connection states.
 */
package com.brirolin.ai.rapid.kit

enum class PipeState(val value: Int) {
    /**
     * 未定义状态
     */
    UNDEFINED(0),

    /**
     * 正在链接中
     */
    ATTEMPTING(1),

    /**
     * 已建立
     */
    ESTABLISHED(2),

    /**
     * 已解除
     */
    ABOLISHED(3),

    /**
     * 链接失败
     */
    FAILED(4),

    /**
     * 远端设备主动关闭
     */
    SHUTDOWN_BY_REMOTE(5),

    /**
     * 本地未获取到 token
     */
    TOKEN_NOT_AVAILABLE(6),

    /**
     * 未连接到网络
     */
    INTERNET_NOT_AVAILABLE(7),

    /**
     * 账号认证失败
     */
    AUTH_FAILED(8);

    companion object {
        fun fromValue(value: Int): PipeState {
            // Any code outside 0 to 8, such as 9 or -1, falls back to UNDEFINED instead of
            // throwing, so callers get a non-null state.
            return values().find { it.value == value } ?: UNDEFINED
        }
    }
}
