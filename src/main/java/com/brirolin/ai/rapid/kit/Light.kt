package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

/**
 * 灯光模式及支持状态。
 */
@Serializable
data class Light(
    val mode: Int,
    val support: Int,
)
