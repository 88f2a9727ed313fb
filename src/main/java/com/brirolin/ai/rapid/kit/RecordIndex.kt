package com.brirolin.ai.rapid.kit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 记录索引信息
 *
 * @property startTimestampSecond 开始时间戳 (秒)
 * @property endTimestampSecond 结束时间戳 (秒)
 * @property durationSecond 持续时间 (秒)
 * @property eventType 事件类型
 * @property eventTimestampSecond 事件时间戳 (秒)
 */
@Serializable
data class RecordIndex(
    @SerialName("start_time")
    val startTimestampSecond: Int,
    @SerialName("end_time")
    val endTimestampSecond: Int,
    @SerialName("duration")
    val durationSecond: Int,
    @SerialName("event_type")
    val eventType: Int,
    @SerialName("event_time")
    val eventTimestampSecond: Int
)
