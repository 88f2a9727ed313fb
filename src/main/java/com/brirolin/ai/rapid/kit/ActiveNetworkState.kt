/*
 * Serializable record of two required integers, type and signal, without defaults.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class ActiveNetworkState(
    val type: Int,
    val signal: Int
)
