package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

/**
 * 提示音包
 *
 * 属性按声明顺序序列化：id, type, format, codec, content
 */
@Serializable
data class RingtonePacket(
    val id: Int,
    val type: Int,
    val format: Int,
    val codec: Int,
    val content: String
)
