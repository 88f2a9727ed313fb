/*
 * A kotlinx-serializable record of an ssid string plus four Int fields, compared by value.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class NearbyWifi(
    val ssid: String,
    val signal: Int,
    val mode: Int,
    val enctype: Int,
    val status: Int,
)
