/*
 * Authenticates an access token through native code, which returns a handle to a native response.
 * fromPointer reads each field of that response through separate getter calls, copies them into
 * Response, then frees the handle. configure, and Assistant.applyDebuggingCode, turn that Response
 * into a VerifiedToken, or into a failure token with -1 fields when the result is null.
 */
package com.brirolin.ai.rapid.kit

object Authenticate {
    /**
     * Configures authentication for the kit with the provided access token.
     * @param accessToken The access token for authentication
     * @return VerifiedToken containing authentication status and token information
     */
    fun configure(accessToken: String): VerifiedToken =
        fromPointer(nativeAuthenticate(accessToken))?.let {
            VerifiedToken(
                it.userId,
                it.issueAt,
                it.expiresIn,
                it.success,
                it.message,
                it.code
            )
        } ?: VerifiedToken(
            userId = -1,
            issueAt = -1,
            expiresIn = -1,
            success = false,
            message = "Authentication failed",
            code = -1
        )

    /**
     * A zero handle yields null with no free call; otherwise the handle is freed on both the
     * success and the exception path, so callers must not use it afterwards.
     */
    internal fun fromPointer(responsePtr: Long): Response? {
        var response: Response? = null
        if (responsePtr != 0L) {
            try {
                val result = Response(
                    userId = nativeAuthRespGetUserId(responsePtr),
                    issueAt = nativeAuthRespGetIssueAt(responsePtr),
                    expiresIn = nativeAuthRespGetExpiresIn(responsePtr),
                    success = nativeAuthRespGetSuccess(responsePtr) != 0,
                    message = nativeAuthRespGetMessage(responsePtr),
                    code = nativeAuthRespGetCode(responsePtr)
                )
                // Free the response pointer
                nativeAuthRespFree(responsePtr)
                // Set only after every getter has returned, so a partly read response is never
                // returned.
                response = result
            } catch (e: Exception) {
                // If any getter throws, the partial data is dropped and the method returns null.
                nativeAuthRespFree(responsePtr)
            }
        }
        return response
    }

    private external fun nativeAuthenticate(accessToken: String): Long
    private external fun nativeAuthRespFree(responsePtr: Long)
    private external fun nativeAuthRespGetUserId(responsePtr: Long): Int
    private external fun nativeAuthRespGetIssueAt(responsePtr: Long): Int
    private external fun nativeAuthRespGetExpiresIn(responsePtr: Long): Int
    /**
     * The native success flag is an Int; any non-zero value, such as 2, reads as true.
     */
    private external fun nativeAuthRespGetSuccess(responsePtr: Long): Int
    private external fun nativeAuthRespGetMessage(responsePtr: Long): String
    private external fun nativeAuthRespGetCode(responsePtr: Long): Int

    data class Response(
        val userId: Int,
        val issueAt: Int,
        val expiresIn: Int,
        val success: Boolean,
        val message: String,
        val code: Int
    )
}
