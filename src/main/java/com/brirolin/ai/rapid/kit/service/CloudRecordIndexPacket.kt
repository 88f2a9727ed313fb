/*
 * Decodes recording segments from the "items" key plus a total count, each defaulting to empty or
 * zero.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudRecordIndexPacket(
    @SerialName("items")
    val list: List<CloudRecordIndex> = listOf(),
    val total: Int = 0
)
