package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

/**
 * 记录日期信息
 *
 * @property year 年份
 * @property month 月份
 * @property day 日期
 */
@Serializable
data class RecordDate(
    val year: Int,
    val month: Int,
    val day: Int
)
