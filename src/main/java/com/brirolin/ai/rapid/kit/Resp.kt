/*
 * Wraps an operation's outcome and optional payload, and converts it into a Ret or into a Resp of
 * another payload type while keeping code and message.
 */
package com.brirolin.ai.rapid.kit

data class Resp<T>(
    val success: Boolean,
    val code: Int? = null,
    val message: String? = null,
    val data: T? = null,
) {
    fun isSuccess(): Boolean {
        return success
    }

    fun toRet(): Ret {
        // A missing code or message falls back to -1 and "Unknown Error", so the Ret always has
        // both.
        return if (success) Ret.success() else Ret.error(code ?: -1, message ?: "Unknown Error")
    }

    fun <R> toError(): Resp<R> {
        return error<R>(code ?: -1, message ?: "Unknown Error")
    }

    override fun toString(): String {
        return "Resp{success: $success, code: $code, message: $message, data: $data}"
    }

    companion object {
        fun <T> success(data: T?): Resp<T> {
            // Success sets code 0, whereas Ret.success leaves code null.
            return Resp(success = true, code = 0, message = null, data = data)
        }

        fun <T> error(code: Int, message: String): Resp<T> {
            return Resp(success = false, code = code, message = message, data = null)
        }
    }
}
