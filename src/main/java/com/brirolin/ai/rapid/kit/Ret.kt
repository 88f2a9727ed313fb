/*
 * Outcome of an operation with no payload: success leaves code and message null, while error fills
 * in both.
 */
package com.brirolin.ai.rapid.kit

data class Ret(
    val success: Boolean,
    val code: Int? = null,
    val message: String? = null,
) {
    /**
     * Uses the same layout as Resp.toString, minus the data field.
     */
    override fun toString(): String {
        return "Ret{success: $success, code: $code, message: $message}"
    }

    companion object {
        fun success(): Ret {
            return Ret(success = true, code = null, message = null)
        }

        fun error(code: Int, message: String): Ret {
            return Ret(success = false, code = code, message = message)
        }
    }
}
