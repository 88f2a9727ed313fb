/*
 * A kotlinx-serializable value holding two Int fields, enabled and sensitivity, compared by value.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class MotionDetectState(
    val enabled: Int,
    val sensitivity: Int,
)
