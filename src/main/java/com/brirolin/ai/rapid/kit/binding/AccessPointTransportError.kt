/*
 * Integer error codes for access point transport results; start reports ERROR_NOT_PREPARED.
 */
package com.brirolin.ai.rapid.kit.binding

object AccessPointTransportError {
    const val ERROR_TIMEOUT = 1

    const val ERROR_USER_INVALID = 2

    const val ERROR_NOT_PREPARED = 3

    const val ERROR_SENT_ERROR = 4
}
