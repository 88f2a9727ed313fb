/*
 * Holds one cloud recording segment decoded from JSON; any absent key falls back to its default.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class CloudRecordIndex(
    @SerialName("start_time")
    val startTimestampSecond: Int = 0,
    @SerialName("end_time")
    val endTimestampSecond: Int = 0,
    @SerialName("ossid")
    val storageId: String = "",
    val tag: String = "",
    /**
     * 缩时录像文件路径
     */
    val files: List<String> = listOf()
) {
    /**
     * Computed once at construction and left out of serialization; e.g. start 100 and end 160 give
     * 60.
     */
    @Transient
    val durationSecond = endTimestampSecond - startTimestampSecond
    /**
     * True only when the tag is exactly "timelapse" and the file list is non-empty.
     */
    @Transient
    val isTimelapse = tag == "timelapse" && files.isNotEmpty()
}
