/*
 * One page of Primary entries from the JSON key items, with a total; missing fields give an empty
 * list and 0.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrimaryByPage(
    @SerialName("items")
    val list: List<Primary> = emptyList(),
    val total: Int = 0
)
