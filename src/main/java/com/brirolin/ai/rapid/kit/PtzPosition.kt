package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

/// PTZ 位置
@Serializable
data class PtzPosition(
    /// 水平角度（左右转动的角度）
    val x: Double,
    /// 垂直角度（上下转动的角度）
    val y: Double,
    /// 焦距（镜头的远近调节）
    val z: Double
)
