/*
 * Accepts a BLE device only when its name starts with the fixed prefix below.
 */
package com.brirolin.ai.rapid.kit.binding

class DefaultBleDeviceFilter : BleDeviceFilter {
	override fun accept(name: String): Boolean {
		return name.startsWith("AICAM_")
	}
}
