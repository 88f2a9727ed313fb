/*
 * Carries a device's firmware upgrade result decoded from JSON; every field defaults to null, so
 * missing keys still decode.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status uses its own property name as the JSON key; SerialName renames the other three.
 */
@Serializable
data class DeviceUpgradeStatus(
    /**
     * 升级状态
     */
    val status: Int? = null,

    /**
     * 升级结果的错误描述
     */
    @SerialName("description")
    val desc: String? = null,

    /**
     * 升级成功后的当前固件版本
     */
    @SerialName("version")
    val currentVersion: String? = null,


    @SerialName("upgrade_time")
    val upgradeTime: Int? = null
)
