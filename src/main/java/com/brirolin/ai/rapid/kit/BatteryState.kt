/*
 * Serializable holder of three integer battery readings: mode, power and low.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class BatteryState(
    val mode: Int,
    val power: Int,
    val low: Int
)
