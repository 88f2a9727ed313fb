/*
 * Decides whether stream audio should be on from a device abilities JSON string by finding a
 * "Microphone" feature and checking whether its value says no. The feature map is read from
 * data.feature, then feature, then the root object. Missing input, JSON that is not an object,
 * parse errors and a missing Microphone key all leave audio enabled. Values are judged
 * recursively: booleans, numbers, strings split into words, arrays where any negative element
 * wins, and objects where the first known key decides.
 */
package com.brirolin.ai.rapid.kit.media

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

internal object DeviceAudioCapability {
    fun streamAudioEnabledFromDeviceAbilities(deviceAbilities: String?): Boolean {
        // With no abilities data there is nothing to deny audio, so it defaults to on.
        if (deviceAbilities.isNullOrEmpty()) return true
        return try {
            val root = Json.parseToJsonElement(deviceAbilities)
            if (root !is JsonObject) {
                true
            } else {
                streamAudioEnabled(featureMapFromAbilitiesJson(root))
            }
        } catch (_: Exception) {
            true
        }
    }

    fun streamAudioEnabled(features: Map<String, Any?>, defaultValue: Boolean = true): Boolean {
        // The key match ignores case, so "microphone" also counts; the first match in map order
        // wins.
        val microphone = lookupIgnoreCase(features, "Microphone") ?: return defaultValue
        return !declaresNo(microphone)
    }

    private fun featureMapFromAbilitiesJson(root: JsonObject): Map<String, JsonElement> {
        val data = root["data"] as? JsonObject
        val featureObj = data?.get("feature") as? JsonObject
        if (featureObj != null) return featureObj

        val featureOnly = root["feature"] as? JsonObject
        // If neither nested object exists, the root itself is treated as the feature map.
        return featureOnly ?: root
    }

    private fun lookupIgnoreCase(map: Map<String, Any?>?, key: String): Any? {
        return map?.entries?.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }

    private fun declaresNo(value: Any?): Boolean {
        // JSON element types are checked before plain Kotlin types, so the same logic works for
        // parsed JSON and ordinary maps; unknown types never count as a no.
        return when (value) {
            null -> false
            is JsonPrimitive -> primitiveDeclaresNo(value)
            is JsonArray -> value.any { declaresNo(it) }
            is JsonObject -> objectDeclaresNo(value)
            is Boolean -> !value
            is Number -> value.toDouble() == 0.0
            is String -> stringDeclaresNo(value)
            is Iterable<*> -> value.any { declaresNo(it) }
            is Map<*, *> -> objectDeclaresNo(value)
            else -> false
        }
    }

    private fun primitiveDeclaresNo(value: JsonPrimitive): Boolean {
        value.booleanOrNull?.let { return !it }
        // Boolean content is tried before numbers, so a primitive "0" becomes 0.0 and declares no.
        value.doubleOrNull?.let { return it == 0.0 }
        val text = value.contentOrNull ?: return false
        return stringDeclaresNo(text)
    }

    private fun objectDeclaresNo(value: Map<*, *>): Boolean {
        val semanticKeys = listOf(
            "enable",
            "enabled",
            "support",
            "supported",
            "available",
            "value",
            "status",
        )
        // Keys are tried in list order and the first present one decides, so {"enabled": true,
        // "status": "off"} counts as yes.
        for (key in semanticKeys) {
            value.entries.firstOrNull { it.key.toString().equals(key, ignoreCase = true) }?.let {
                return declaresNo(it.value)
            }
        }
        return false
    }

    private fun stringDeclaresNo(value: String): Boolean {
        // Underscores stay inside words, so "Disabled by user" gives ["disabled", "by", "user"]
        // and declares no, while "not_supported" stays one word that is not in the list.
        val tokens = value
            .split(Regex("[^A-Za-z0-9_]+"))
            .map { it.lowercase() }
            .filter { it.isNotEmpty() }
        return tokens.any { it in negativeTokens }
    }

    /**
     * Only exact lowercase whole words match, so "disabling" does not count.
     */
    private val negativeTokens = setOf(
        "no",
        "false",
        "0",
        "off",
        "none",
        "unsupported",
        "disable",
        "disabled",
    )
}
