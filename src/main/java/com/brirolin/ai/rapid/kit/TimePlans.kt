/*
 * Holds a total count alongside an optional list of time plans.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing list key decodes to null rather than an empty list.
 */
@Serializable
data class TimePlans(
    val total: Int,
    @SerialName("list")
    val list: List<TimePlan>? = null,
)
