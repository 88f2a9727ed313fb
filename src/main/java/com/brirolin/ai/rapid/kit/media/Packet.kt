/*
 * Holds one media packet's payload and metadata in Kotlin fields and builds a native packet from
 * them on demand. getNativePacket creates the native object from the current field values on its
 * first call and then keeps returning the same handle. Fields must therefore be set before that
 * first call, because later changes are not passed on.
 */
package com.brirolin.ai.rapid.kit.media

class Packet {
    var buffer: ByteArray? = null
    var codecId: Int = 0
    var subType: Int = 0
    var frameType: Int = 0
    var sequenceNumber: Int = 0
    var timestamp: Long = 0
    var utcTimestamp: Long = 0
    var isFinalPacket: Boolean = false
    var isSpeedPacket: Boolean = false
    var speed: Byte = 0
    var streamType: Int = 0

    private var nativePtr: Long = 0

    /**
     * Both booleans are sent as 1 or 0, because the native call takes ints for the two flags.
     */
    private fun createNativePacket(): Long {
        nativePtr = nativeCreatePacket(
            buffer, codecId, subType, frameType, sequenceNumber, timestamp,
            utcTimestamp, if (isFinalPacket) 1 else 0,
            if (isSpeedPacket) 1 else 0, speed, streamType
        )
        return nativePtr
    }

    fun getNativePacket(): Long {
        // A zero handle means the packet is not built yet, so a zero result from the native call
        // leads to another attempt on the next call.
        if (nativePtr == 0L) {
            createNativePacket()
        }
        return nativePtr
    }

    private external fun nativeCreatePacket(
        buffer: ByteArray?,
        codecId: Int,
        subType: Int,
        frameType: Int,
        sequenceNumber: Int,
        timestamp: Long,
        utcTimestamp: Long,
        isFinalPacket: Int,
        isSpeedPacket: Int,
        speed: Byte,
        streamType: Int
    ): Long

    companion object {
        const val CODEC_UNKNOWN: Int = 0

        const val CODEC_AVC: Int = 'N'.code

        const val CODEC_HEVC: Int = 'P'.code

        const val CODEC_MJPEG: Int = 'O'.code

        const val CODEC_SPECIAL: Int = 512

        const val CODEC_SPEED: Int = 258

        const val CODEC_G711A: Int = 0x8A

        const val CODEC_END: Int = 256

        const val STREAM_TYPE_LIVE: Int = 0
        const val STREAM_TYPE_LOCAL: Int = 1
        const val STREAM_TYPE_CLOUD: Int = 2

        /**
         * Only the payload is set and every other field keeps its default, e.g. codecId stays
         * CODEC_UNKNOWN and streamType stays STREAM_TYPE_LIVE.
         */
        fun fromByteArray(data: ByteArray): Packet {
            val packet = Packet()
            packet.buffer = data
            return packet
        }
    }
}
