/*
 * Serializable holder for a version string and its description, which the JSON carries under the
 * field content.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvailableVersion(
    val version: String? = null,

    @SerialName("content")
    val desc: String? = null,
)
