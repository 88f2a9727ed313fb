package com.brirolin.ai.rapid.kit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 资源规格
 *
 * 字段按声明顺序序列化（kotlinx.serialization 按声明顺序）
 */
@Serializable
data class RingtoneSpec(
    @SerialName("sample_rate")
    val sampleRate: Int,
    @SerialName("bit_depth")
    val bitDepth: Int,
    val channels: Int,
    val id: Int,
    val limit: Int,
    val format: List<Int>,
    val codec: List<Int>
)
