/*
 * Wraps a native chat handle created with each instance and drives it through start, stop and
 * destroy. The first start builds a ChatChannel on the pipe at the constructor's sample rate,
 * attaches an ain from SDL, and hands the channel to the native chat; later starts reuse that
 * setup. When aecEnable is set, start and stop also switch the LivePlayer's voice chat audio mode
 * on and off around the native calls. destroy frees the chat handle first and then the channel.
 */
package com.brirolin.ai.rapid.kit.media

import com.brirolin.ai.rapid.kit.Pipe
import com.brirolin.ai.rapid.kit.compose.LivePlayer

/**
 * The constructor is private; instances come from create, which defaults to RATE_8K, no LivePlayer
 * and aecEnable false.
 */
class MediaChat private constructor(
    private val pipe: Pipe,
    private val livePlayer: LivePlayer?,
    private val sampleRate: AudioSampleRate,
    private val aecEnable: Boolean,
) {

    /**
     * Zero marks a released handle, so a second destroy skips nativeRelease.
     */
    private var nativePtr: Long = nativeCreate()

    /**
     * Guards the one-time channel and ain setup, so start after stop does not build another
     * channel or attach another ain.
     */
    private var isPrepared: Boolean = false
    private var chatChannel: ChatChannel? = null

    fun setAudioSampleRate(sampleRate: AudioSampleRate) {
        // Passes the enum's code (0 or 1), not a rate in hertz; the sampleRate field is left as
        // is, so a channel built later in start still uses the constructor's rate.
        nativeSetAudioSampleRate(nativePtr, sampleRate.value)
    }

    fun isStarted(): Boolean {
        // Only a native result of 1 counts as started.
        return nativeIsStarted(nativePtr) == 1
    }

    fun start() {
        if (!isPrepared) {
            val channel = ChatChannel(pipe).apply {
                // Inside apply, this is the channel, so the qualified this is needed to reach the
                // constructor's rate.
                this.setAudioSampleRate(this@MediaChat.sampleRate)
            }
            // If SDL returns 0, no ain is attached and setup still carries on.
            attachAin(nativePtr)
            nativeSetChatChannel(chatPtr = nativePtr, channelPtr = channel.nativePointer)

            chatChannel = channel
            isPrepared = true
        }

        if (aecEnable) {
            // Skipped silently when no LivePlayer was given.
            livePlayer?.enableVoiceChatAudioMode(true)
        }
        nativeStart(nativePtr)
    }

    fun stop() {
        nativeStop(nativePtr)

        if(this.aecEnable) {
            this.livePlayer?.enableVoiceChatAudioMode(false)
        }
    }

    fun destroy() {
        if (nativePtr != 0L) {
            // The chat is released before its channel is freed.
            nativeRelease(nativePtr)
            nativePtr = 0L
        }
        chatChannel?.destroy()
        chatChannel = null
    }

    enum class AudioSampleRate(val value: Int) {
        /**
         * These are codes for the native side: RATE_8K sends 0 and RATE_16K sends 1.
         */
        RATE_8K(0), RATE_16K( 1),
    }

    private class ChatChannel(private val pipe: Pipe) {
        /**
         * Built from the pipe's native pointer; destroy sets it to 0 so a second free is skipped.
         */
        private var nativePtr: Long = nativeChatChannelCreate(pipe.nativePointer)

        fun setAudioSampleRate(sampleRate: AudioSampleRate) {
            nativeChatChannelSetAudioSampleRate(nativePtr, sampleRate.value)
        }

        fun destroy() {
            if (nativePtr != 0L) {
                nativeChatChannelFree(nativePtr)
                nativePtr = 0L
            }
        }

        val nativePointer: Long
            get() = nativePtr

        private external fun nativeChatChannelCreate(pipePtr: Long): Long
        private external fun nativeChatChannelFree(chatPtr: Long)
        private external fun nativeChatChannelSetAudioSampleRate(chatPtr: Long, sampleRate: Int)
    }

    companion object {
        fun create(
            pipe: Pipe,
            livePlayer: LivePlayer? = null,
            sampleRate: AudioSampleRate = AudioSampleRate.RATE_8K,
            aecEnable: Boolean = false
        ): MediaChat {
            return MediaChat(pipe, livePlayer, sampleRate, aecEnable)
        }

        // -----------------------------------------------------
        // Native methods
        // -----------------------------------------------------

        private external fun nativeRelease(chatPtr: Long)
        private external fun nativeStart(chatPtr: Long)
        private external fun nativeStop(chatPtr: Long)
        private external fun nativeIsStarted(chatPtr: Long): Int
        private external fun nativeSetAudioSampleRate(chatPtr: Long, sampleRate: Int)
        private external fun nativeSetAin(chatPtr: Long, ainPtr: Long)
        private external fun nativeSetChatChannel(chatPtr: Long, channelPtr: Long)

        /**
         * Does nothing when SDL returns a 0 pointer.
         */
        fun attachAin(mediaChatPtr: Long) {
            val ainPtr = SDL.createByAinAudioRecord()
            if (ainPtr == 0L) {
                return
            }
            nativeSetAin(mediaChatPtr, ainPtr)
        }
    }

    private external fun nativeCreate(): Long

    internal val nativePointer: Long
        get() = nativePtr
}
