/*
 * Carries a volume value and the integer serialized under the range_known key.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VolumeState(val volume: Int, @SerialName("range_known") val rangeKnown: Int)
