/*
 * Integer error codes that BleTransport passes to Ret.error in its listener results.
 */
package com.brirolin.ai.rapid.kit.binding

object BleTransportError {
	const val ERROR_NOT_PREPARED = -1
	const val ERROR_CONNECT_TIMEOUT = -2
	const val ERROR_SENT_TIMEOUT = -3
}
