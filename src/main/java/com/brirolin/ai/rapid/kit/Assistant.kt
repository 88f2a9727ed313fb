package com.brirolin.ai.rapid.kit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Assistant {
    const val LOG_UPLOAD_FAILED = 10001
    const val LOG_UPLOAD_NULL_RESPONSE = 10002

    /**
     * Generates a new debugging code.
     * @return The generated debugging code as a String, or empty string if generation failed
     */
    fun createDebuggingCode(): String {
        // The native call may return null; callers get an empty string instead and should treat it
        // as failure.
        return nativeCreateDebuggingCode() ?: ""
    }

    /**
     * Applies a debugging code. (suspend version)
     * @param code The debugging code to apply
     * @return VerifiedToken containing authentication status and token information
     */
    suspend fun applyDebuggingCode(code: String): VerifiedToken = withContext(Dispatchers.IO) {
        // fromPointer frees the native response. A zero pointer or a read failure yields null,
        // which becomes a failed token with -1 ids.
        val response = Authenticate.fromPointer(nativeApplyDebuggingCode(code))
        response?.let {
            VerifiedToken(
                it.userId, it.issueAt, it.expiresIn, it.success, it.message, it.code
            )
        } ?: VerifiedToken(-1, -1, -1, false, "Failed to apply debugging code", -1)
    }

    /**
     * Applies a debugging code.
     * Keep for Java SDK Compat.
     * @param code The debugging code to apply
     * @param callback Callback function that receives the verification result
     */
    @JvmStatic
    fun applyDebuggingCode(code: String, callback: (VerifiedToken) -> Unit) {
        // The callback always runs on the main thread. The native call itself runs on the IO
        // dispatcher inside the suspend overload.
        CoroutineScope(Dispatchers.Main).launch {
            val token = applyDebuggingCode(code)
            callback(token)
        }
    }

    /**
     * Uploads log files to the server. (suspend version)
     * @return Resp<String> with upload ID, or an error response if upload failed
     */
    suspend fun uploadLogs(): Resp<String> = withContext(Dispatchers.IO) {
        val response = nativeUploadLogging()
        if (response != null) {
            // Simplify upload ID by removing prefixes/suffixes
            val formatted = response.replace("/app-log/", "").replace(".zip", "")
            // An empty result, e.g. from "" or "/app-log/.zip", is reported as LOG_UPLOAD_FAILED.
            // This keeps it apart from a null response.
            if (formatted.isNotEmpty()) {
                Resp.success(formatted)
            } else {
                Resp.error(code = LOG_UPLOAD_FAILED, message = "failed to upload logs")
            }
        } else {
            Resp.error(code = LOG_UPLOAD_NULL_RESPONSE, message = "empty response from native")
        }
    }

    /**
     * Uploads log files to the server.
     * Keep for Java SDK Compat.
     * @param callback Callback function that receives the upload result
     */
    @JvmStatic
    fun uploadLogs(callback: (Resp<String>) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            callback(uploadLogs())
        }
    }

    /**
     * Exports logs.
     * @return The result of the native export
     */
    fun exportLogs() : String {
        // Unlike uploadLogs, this runs on the caller's thread.
        return nativeExportLogging();
    }

    private external fun nativeCreateDebuggingCode(): String?
    internal external fun nativeUploadLogging(): String?
    internal external fun nativeApplyDebuggingCode(code: String): Long
    private external fun nativeExportLogging(): String
}
