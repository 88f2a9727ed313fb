package com.brirolin.ai.rapid.kit.media

/**
 * Pure startup fact mapping for LAN live streams.
 *
 * A live stream is not considered "started" merely because the pipe has
 * been established; players are started only once they are ready and the
 * stream has not started yet.
 */
object LiveStreamLanStartPolicy {

    fun resolve(
        pipeEstablished: Boolean,
        streamStarted: Boolean,
        playerReady: Boolean,
    ): LiveStreamLanStartAction = when {
        // Order matters. The pipe comes first, and an already started stream outranks readiness,
        // so StartPlayers is never returned once started.
        !pipeEstablished -> LiveStreamLanStartAction.EstablishPipe
        streamStarted -> LiveStreamLanStartAction.None
        // When players are not ready, the result is None, so nothing is retried until readiness
        // changes.
        playerReady -> LiveStreamLanStartAction.StartPlayers
        else -> LiveStreamLanStartAction.None
    }
}
