/*
 * Serializable category record whose keys tag, name and type map to renamed properties, each null
 * when the key is missing.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Category(
    @SerialName("tag")
    val categoryLabel: String? = null,
    @SerialName("name")
    val categoryName: String? = null,
    @SerialName("type")
    val categoryType: String? = null,
)
