/*
 * A kotlinx-serializable value pairing two Int fields, mode and support, compared by value.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class MotionTrackingState(
    val mode: Int,
    val support: Int,
)
