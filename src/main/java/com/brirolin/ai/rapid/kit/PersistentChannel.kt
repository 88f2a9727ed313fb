/*
 * Kotlin facade over a native connection. Connect, disconnect and state queries go straight to
 * native code. The native side calls back into two static methods, which forward events to
 * whichever listeners are currently registered. Each setter stores its listener and passes native
 * code a flag saying whether one is set.
 */
package com.brirolin.ai.rapid.kit

import kotlin.jvm.JvmStatic

object PersistentChannel {

    private var stateCallback: ((PersistentChannelState, String) -> Unit)? = null
    private var messageCallback: ((String, String) -> Unit)? = null

    val isConnected: Boolean
        get() = currentState == PersistentChannelState.CONNECTED

    val currentState: PersistentChannelState
        get() = PersistentChannelState.fromValue(nativeCurrentState())

    fun connect() = nativeConnect()

    fun disconnect() = nativeDisconnect()

    fun setStateCallback(callback: ((PersistentChannelState, String) -> Unit)?) {
        stateCallback = callback
        // Passing null clears the listener and sends false, so the matching forwarder then has
        // nothing to invoke.
        nativeSetStateCallback(callback != null)
    }

    fun setMessageCallback(callback: ((String, String) -> Unit)?) {
        messageCallback = callback
        nativeSetMessageCallback(callback != null)
    }

    // Invoked from native code.
    @JvmStatic
    private fun onStateChanged(state: Int, reason: String) {
        // An unrecognised native state code reaches the listener as DISCONNECTED.
        stateCallback?.invoke(PersistentChannelState.fromValue(state), reason)
    }

    // Invoked from native code.
    @JvmStatic
    private fun onMessageReceived(messageName: String, payload: String) {
        messageCallback?.invoke(messageName, payload)
    }

    private external fun nativeConnect()

    private external fun nativeDisconnect()

    private external fun nativeCurrentState(): Int

    private external fun nativeSetStateCallback(enabled: Boolean)

    private external fun nativeSetMessageCallback(enabled: Boolean)
}
