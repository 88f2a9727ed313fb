package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

/// 分辨率
@Serializable
data class Quality(
    /// 分辨率名称
    val label: String,
    /// 档位值
    val value: Int
)
