/*
 * Maps one push category's JSON keys tag, name and status onto fields; each absent key decodes to
 * null.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushSwitch(
    @SerialName("tag") val categoryLabel: String? = null,
    @SerialName("name") val categoryName: String? = null,
    @SerialName("status") val enable: Boolean? = null
)
