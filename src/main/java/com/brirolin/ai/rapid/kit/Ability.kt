/*
 * Serializable pair of optional string-keyed JSON maps; missing keys decode to null.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Ability(
    val features: Map<String, JsonElement>? = null,
    val settings: Map<String, JsonElement>? = null,
)
