/*
 * Serializable record of two required integers; decoding fails if either is missing.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class AiState(
    val mask: Int,
    val flags: Int,
)
