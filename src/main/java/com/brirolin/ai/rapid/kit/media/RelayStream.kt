/*
 * Owns one native relay stream, which is created from a device id when the object is built.
 * Packets go in through enqueue, output is read through indexed providers, and release frees the
 * stream.
 */
package com.brirolin.ai.rapid.kit.media

class RelayStream private constructor(private val deviceId: String) {

    private var nativePtr: Long = nativeCreate(deviceId)

    fun enqueue(packet: Packet) {
        // Each packet is turned into its native form here on first use, so it must be fully filled
        // in before it is enqueued.
        nativeEnqueue(nativePtr, packet.getNativePacket())
    }

    fun getProvider(index: Int): Provider {
        val providerPtr = nativeGetIndexedProvider(nativePtr, index)
        return Provider.fromNativePointer(providerPtr)
    }

    fun release() {
        // Zeroing the field after freeing makes a second release do nothing.
        if (nativePtr != 0L) {
            nativeRelease(nativePtr)
            nativePtr = 0
        }
    }

    internal fun getNativePointer(): Long {
        return nativePtr
    }

    private external fun nativeCreate(deviceId: String): Long

    private external fun nativeEnqueue(streamPtr: Long, packetPtr: Long)

    private external fun nativeGetIndexedProvider(streamPtr: Long, index: Int): Long

    private external fun nativeRelease(streamPtr: Long)

    companion object {

        fun create(deviceId: String): RelayStream {
            return RelayStream(deviceId)
        }
    }
}
