package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

/**
 * 日期数据包
 *
 * @property total 总数
 * @property list 日期列表（可选）
 */
@Serializable
data class RecordDatesPacket(
    val total: Int,
    val list: List<RecordDate>? = null
)
