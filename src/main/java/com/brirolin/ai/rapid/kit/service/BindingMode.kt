/*
 * Lists binding modes, each pairing an integer code with the string that bind sends as its method
 * parameter.
 */
package com.brirolin.ai.rapid.kit.service

enum class BindingMode(val value: Int, val rawStringValue: String) {
    MODE_SCAN(0, "scan"),
    MODE_4G(1, "4g"),
    MODE_LAN(2, "lan"),
    MODE_DEVICE(3, "device"),
    MODE_OTHER(4, "other");
    companion object {
        /**
         * Returns null for an unknown code, such as 7.
         */
        fun fromValue(value: Int) = BindingMode.values().find { it.value == value }
    }
}
