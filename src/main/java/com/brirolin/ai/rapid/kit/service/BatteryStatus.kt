/*
 * Serializable battery state: level and the low flag come from the JSON fields qoe and is_qoe_low,
 * charging from is_charging.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any missing field falls back to level 0, not low and not charging.
 */
@Serializable
data class BatteryStatus(

    @SerialName("qoe")
    val level: Int = 0,

    @SerialName("is_qoe_low")
    val isLow: Boolean = false,

    @SerialName("is_charging")
    val isCharging: Boolean = false,
)
