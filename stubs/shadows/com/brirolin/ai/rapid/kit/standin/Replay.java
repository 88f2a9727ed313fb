// Part of the stand-in for the RapidKit native libraries: a replay, the base of the local and cloud
// replay streams. It plays a range of epoch seconds from a position seek moves within it, at speed
// 0 to 3 (1, 2, 4 or 8 times as fast, with audio only at normal speed).
package com.brirolin.ai.rapid.kit.standin;

import java.util.function.Consumer;

abstract class Replay extends Feed {
    long fromMs;
    long toMs;
    long atMs;
    private int speed;

    Replay(int channels) {
        super(channels);
    }

    /** Acts on the Replay behind a stream handle; nothing happens for a freed handle. */
    static void with(long streamPtr, Consumer<Replay> action) {
        Replay replay = Handles.get(streamPtr, Replay.class);
        if (replay != null) {
            action.accept(replay);
        }
    }

    synchronized void range(int start, int end) {
        fromMs = start * 1000L;
        toMs = end * 1000L;
        atMs = fromMs;
        restart();
    }

    synchronized void seek(long seconds) {
        atMs = Math.max(fromMs, Math.min(toMs, seconds * 1000L));
        restart();
    }

    synchronized void speed(int speed) {
        if (speed >= 0 && speed <= 3) {
            this.speed = speed;
        }
    }

    /** Sends the frame at the position and moves on; answers how long to wait before the next. */
    final long play(int quality, boolean audio) {
        send(quality, atMs - fromMs, atMs, audio && speed == 0);
        atMs += FRAME_MS;
        return FRAME_MS >> speed;
    }

    final long end() {
        sendEnd(atMs - fromMs, atMs);
        return -1;
    }
}
