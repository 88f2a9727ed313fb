package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

/**
 * Timer feeding schedule - contains all configured timers
 */
@Serializable
data class FeedingSchedule(
    val total: Int,
    val list: List<FeedingTimer>? = null
)
