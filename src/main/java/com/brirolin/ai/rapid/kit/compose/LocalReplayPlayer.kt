/*
 * Plays back a recording read from a local Pipe: createPrimaryStream supplies a LocalReplayStream
 * and there is no secondary stream. Range, seek, speed and the resume instruction go to the first
 * entry of streams, but only when it is a LocalReplayStream; otherwise they do nothing. Pause and
 * resume act on every stream and then on every player.
 */
package com.brirolin.ai.rapid.kit.compose

import android.app.Activity
import com.brirolin.ai.rapid.kit.Pipe
import com.brirolin.ai.rapid.kit.media.LocalReplayStream
import com.brirolin.ai.rapid.kit.media.StreamInterface

/**
 * 本地回放播放器
 *
 * @param activity Activity 上下文
 * @param deviceId 设备 ID
 * @param pipe 本地管道
 * @param enableAudio 是否启用音频，默认启用
 */
class LocalReplayPlayer(
    activity: Activity,
    private val deviceId: String,
    private val pipe: Pipe,
    private val enableAudio: Boolean = true
) : BasePlayer(activity) {

    /**
     * Kept here so the speed getter returns the last value set even when no replay stream exists
     * yet.
     */
    private var currentSpeed: ReplaySpeed = ReplaySpeed.X1

    internal var prepared = false

    override fun createPrimaryStream(): StreamInterface = LocalReplayStream.create(pipe, enableAudio)

    override fun createSecondaryStream(): StreamInterface? = null

    /** 获取主码流 */
    private fun getReplayStream(): LocalReplayStream? = streams.firstOrNull() as? LocalReplayStream

    /** 设置播放范围 */
    fun setRange(startTimestamp: Int, endTimestamp: Int) {
        getReplayStream()?.prepare(startTimestamp, endTimestamp)
    }

    /** 暂停 */
    fun pause() {
        streams.forEach { it.pause() }
        players.forEach { it.pause() }
    }

    /** 恢复 */
    fun resume() {
        if (!started) return
        // Returns when the replay stream is missing or is not paused, so resume only acts after a
        // pause.
        if (getReplayStream()?.isPaused != true) return
        streams.forEach { it.resume() }
        players.forEach { it.resume() }
    }

    /** 跳转到指定时间戳 */
    fun seek(timestampInSecond: Int) {
        getReplayStream()?.seek(timestampInSecond.toLong())
    }

    override var speed: ReplaySpeed
        get() = currentSpeed
        set(value) {
            currentSpeed = value
            getReplayStream()?.setSpeed(value.value)
        }

    override fun destroy() {
        super.destroy()
        prepared = false
        started = false
    }

    fun compatibleOnResumeInstruct() {
        getReplayStream()?.compatibleOnResumeInstruct()
    }
}
