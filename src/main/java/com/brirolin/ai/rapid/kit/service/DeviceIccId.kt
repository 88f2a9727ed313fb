/*
 * Serializable holder for one value under the JSON key iccid, null when absent.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceIccId(
    @SerialName("iccid") val iccId: String? = null,
)
