package com.brirolin.ai.rapid.kit

/**
 * Result of a token verification, indicating whether the token is valid and associated metadata.
 */
data class VerifiedToken(
    /** The user ID associated with the token. */
    val userId: Int,

    /** The issue time of the token. */
    val issueAt: Int,

    /** Time until the token expires. */
    val expiresIn: Int,

    /** Whether the token successfully passed verification. */
    val success: Boolean,

    /** Optional message describing verification details or errors. */
    val message: String?,

    /** Optional error code. */
    val code: Int?
)
