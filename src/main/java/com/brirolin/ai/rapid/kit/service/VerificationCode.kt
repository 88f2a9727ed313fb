package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the response decode as null.
 */
@Serializable
data class VerificationCode(
    @SerialName("expires_in") val expiresInSeconds: Int? = null,

    /**
     * whether need to verify through `robot_check`
     */
    @SerialName("robot_check") val requireRobotCheck: Boolean? = null,

    /**
     * whether username/email is registered or not
     */
    @SerialName("account_exist") val accountExist: Boolean? = null,
)
