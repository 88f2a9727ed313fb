/*
 * Holds start and end strings plus an enable flag read from JSON key status; absent keys decode to
 * null.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushUndisturbed(
    val start: String? = null,
    val end: String? = null,
    @SerialName("status") val enable: Boolean? = null
)
