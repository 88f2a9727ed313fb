/*
 * Serializable token with its lifetime taken from the JSON field expires_in; either value stays
 * null when absent.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BindToken(

    val token: String? = null,

    @SerialName("expires_in")
    val expireIn: Int? = null,
)
