/*
 * Holds a BLE device's name and address as plain data.
 */
package com.brirolin.ai.rapid_kit

data class BleDevice(
    val name: String,
    val address: String,
)
