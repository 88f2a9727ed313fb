/*
 * Holds the outcome of a native HTTP call and converts it into a Ret or a typed Resp, with
 * failures carrying the response code and message.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.decodeFromString

data class HttpResponse(
    val data: String? = null,
    val success: Boolean = false,
    val message: String? = null,
    val code: Int = 0
) {
    /**
     * A missing message is replaced with "Unknown Error".
     */
    fun toRet(): Ret = if (success) Ret.success() else Ret.error(code, message ?: "Unknown Error")

    fun <T> toResp(transformer: (String?) -> T?): Resp<T> {
        if (!success) {
            return Resp.error(code, message ?: "Unknown Error")
        }

        val transformed = transformer(data)
        if (transformed == null) {
            // Keeps the original code, so a successful call whose data fails to transform still
            // reports the server's code.
            return Resp.error(code, "Failed to parse response")
        }
        return Resp.success(transformed)
    }

    inline fun <reified T> toRespObject(): Resp<T> {
        return toResp { d ->
            if (d.isNullOrEmpty()) {
                null
            } else {
                try {
                    // Empty or null data and any decode exception all yield null, which toResp
                    // reports as "Failed to parse response".
                    Http.json.decodeFromString<T>(d)
                } catch (_: Exception) {
                    null
                }
            }
        }
    }
}
