package com.brirolin.ai.rapid.kit.media

/**
 * Describes the next LAN live-stream startup step, as resolved by [LiveStreamLanStartPolicy].
 */
enum class LiveStreamLanStartAction {
    /**
     * Chosen whenever the pipe is missing, whatever the other flags say.
     */
    EstablishPipe,
    StartPlayers,
    None,
}
