package com.brirolin.ai.rapid.kit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Feeding device specifications - device limits
 */
@Serializable
data class FeedingSpec(
    @SerialName("max_serving_count")
    val maxServingCount: Int,
    @SerialName("max_timer_count")
    val maxTimerCount: Int
)
