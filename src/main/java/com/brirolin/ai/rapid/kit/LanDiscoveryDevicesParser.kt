/*
 * Splits native device text on whitespace; blank input yields an empty list.
 */
package com.brirolin.ai.rapid.kit

internal object LanDiscoveryDevicesParser {
    fun parse(value: String): List<String> {
        return value.trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
    }
}
