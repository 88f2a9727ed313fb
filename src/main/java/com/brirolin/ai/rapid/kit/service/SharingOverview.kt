/*
 * Holds recipients from the JSON key items, plus total, which is zero when absent.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharingOverview(
    @SerialName("items") val list: List<Recipient>? = null,
    val total: Int = 0,
)
