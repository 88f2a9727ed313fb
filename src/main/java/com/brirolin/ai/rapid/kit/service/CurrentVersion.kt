/*
 * Serializable version record; the JSON keys model_id and sdkver fill id and sdkVersion.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null.
 */
@Serializable
data class CurrentVersion(
    @SerialName("model_id") val id: String? = null,
    val version: String? = null,
    @SerialName("sdkver") val sdkVersion: Int? = null,
)
