/*
 * Online flag plus up and down times from the JSON keys is_online, up_at and down_at; missing keys
 * default to false or 0.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OnlineStatus(
    @SerialName("is_online")
    val isOnline: Boolean = false,
    @SerialName("up_at")
    val onlineAt: Int = 0,
    @SerialName("down_at")
    val offlineAt: Int = 0,
)
