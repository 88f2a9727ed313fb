package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a response missing either key still decodes.
 */
@Serializable
data class SimData(
    /**
     * SIM 的 ICCID：ICCID（Integrated Circuit Card Identifier）是 SIM 的唯一编号。
     */
    @SerialName("iccid")
    val iccId: String? = null,

    /**
     * eSIM 的供应商（运营商）。
     */
    val carrier: String? = null
)
