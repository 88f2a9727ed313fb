/*
 * Implementations see only the advertised name, so the choice rests on it alone.
 */
package com.brirolin.ai.rapid.kit.binding

/**
 * Decides from a scanned device's name whether it is one of the cameras to provision.
 */
interface BleDeviceFilter {
	fun accept(name: String): Boolean
}
