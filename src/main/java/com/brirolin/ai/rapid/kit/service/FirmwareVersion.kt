/*
 * Holds the current and target firmware versions read from JSON; a missing key leaves its field
 * null.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirmwareVersion(
    @SerialName("current_version")
    val current: CurrentVersion? = null,

    @SerialName("target_version")
    var available: AvailableVersion? = null,
)
