/*
 * Serializable record of an hour, minute, second, repeat days, serving count and enabled value,
 * with two fields using snake_case keys.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedingTimer(
    val hour: Int,
    val minute: Int,
    val second: Int,
    @SerialName("repeat_days")
    val repeatDays: List<Int>,
    @SerialName("serving_count")
    val servingCount: Int,
    val enabled: Int
)
