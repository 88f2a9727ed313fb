/*
 * Login result read from the expires_in and access_token JSON keys; absent keys leave the fields
 * null.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRet(
    @SerialName("expires_in") val expiresInSeconds: Int? = null,
    @SerialName("access_token") val accessToken: String? = null,
)
