/*
 * A serializable thumbnail entry read from the JSON keys image_path and event_time. Missing keys
 * default to an empty URL and zero.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Thumbnail(
    /**
     * 缩略图 URL 地址。
     */
    @SerialName("image_path")
    val url: String = "",

    /**
     * 该缩略图对应的更新时间。
     */
    @SerialName("event_time")
    val updateAt: Int = 0
)
