/*
 * Holds a page of events: a total count and the entries read from "items".
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Events(
    val total: Int = 0,
    @SerialName("items")
    val list: List<Event> = listOf()
)
