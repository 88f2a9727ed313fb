package com.brirolin.ai.rapid.kit.media

/**
 * Stream Interface
 */
interface StreamInterface {
    /**
     * Provider interface
     * @return  Provider instance
     */
    fun provider(index: Int): Provider

    /**
     * start stream
     */
    fun start()

    /**
     * stop stream
     */
    fun stop()

    /**
     * destroy stream and release resource
     */
    fun destroy()

    /**
     * pause stream
     */
    fun pause()

    /**
     * resume stream
     */
    fun resume()

    /**
     * These read-only flags report state beside the control methods. The interface does not define
     * how start, stop, pause and resume change them.
     */
    val isStarted: Boolean
    val isPaused: Boolean
}
