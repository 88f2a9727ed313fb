/*
 * Holds one device's profile as decoded from JSON: identity, connection mode, product and category
 * keys, whether the category matched, ownership, and ability and attribute payloads. Every
 * property defaults to an empty string or false, so kotlinx.serialization accepts input that lacks
 * any key.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kotlin names differ from the JSON keys in places, for example connectionMode reads
 * "connect_way". The ability and attribute fields are plain Strings, so their JSON values must be
 * strings; a nested JSON object there fails decoding.
 */
@Serializable
data class Primary(
    // 设备 Id
    @SerialName(value = "device_id")val deviceId: String = "",
    // 设备昵称
    @SerialName(value = "device_name")val deviceName: String = "",
    // 连接方式
    @SerialName(value = "connect_way") val connectionMode: String = "",
    // 品类
    @SerialName(value = "product_name") val productName: String = "",
    // 品类 Key
    @SerialName(value = "product_key") val productKey: String = "",
    // 分类
    @SerialName(value = "category_name") val categoryName: String = "",
    // 分类 Key
    @SerialName(value = "category_key") val categoryKey: String = "",
    // 分类 和 品类 是否对应成功
    @SerialName(value = "category_ok") val categoryMatch: Boolean = false,
    // 分类 匹配品类的信息
    @SerialName(value = "category_msg") val categoryMsg: String = "",
    // 表示是否设备拥有者
    @SerialName(value = "is_owner")  val isOwner: Boolean = false,
    // 设备功能集
    @SerialName(value = "abilities") val deviceAbilities: String = "",
    // 设备属性
    @SerialName(value = "attrs") val deviceAttributes: String = "",
    @SerialName(value = "ext_attrs") val extraDeviceAttributes: String = "",
    @SerialName(value = "ai_abilities") val aiAbilities: String = "", // AI 能力
    @SerialName(value = "extends") val extendAbilities: String = "", // 设备的扩展属性
)
