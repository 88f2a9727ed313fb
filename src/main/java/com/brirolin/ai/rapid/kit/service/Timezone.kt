/*
 * Carries a timezone and device time, serialized under the JSON keys tz and time.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Timezone(
    @SerialName("tz")
    val timezone: String = "",
    @SerialName("time")
    val deviceTime: String = ""
)
