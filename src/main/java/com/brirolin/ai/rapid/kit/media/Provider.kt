/*
 * Wraps a native provider handle so Kotlin code can pass it around; the value is stored unchanged
 * and only read back.
 */
package com.brirolin.ai.rapid.kit.media

class Provider(private val nativePtr: Long) {

    fun getNativePointer(): Long {
        return nativePtr
    }

    internal val nativePointer: Long
        get() = nativePtr

    companion object {
        internal fun fromNativePointer(nativePtr: Long): Provider {
            return Provider(nativePtr)
        }
    }
}
