// Stand-in for the RapidKit native libraries: LocalReplayStream's natives. A local replay is what the
// device plays back from its SD card over an established pipe: prepare sets a range of epoch
// seconds, start plays the card's recordings within it from its start (passing over the times
// nothing was recorded) and ends the stream after the last; seek moves within the range, speed 0 to
// 3 plays 1, 2, 4 or 8 times as fast (with audio only at normal speed), pause holds the device.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.LocalReplayStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalReplayStream.class)
public class ShadowLocalReplayStream {
    static final class Local extends Replay {
        private final long pipePtr;
        private final boolean audio;

        Local(long pipePtr, boolean audio) {
            super(Camera.channels(pipePtr));
            this.pipePtr = pipePtr;
            this.audio = audio;
        }

        @Override
        long step() {
            RapidDevice device = Camera.connected(pipePtr);
            if (device == null) {
                keyFrame();
                return FRAME_MS;
            }
            RapidDevice.Record next = null;
            for (RapidDevice.Record record : device.records()) {
                if (record.end * 1000L > atMs && record.start * 1000L < toMs) {
                    next = record;
                    break;
                }
            }
            if (next == null) {
                return end();
            }
            if (next.start * 1000L > atMs) {
                atMs = next.start * 1000L;
                keyFrame();
            }
            return play(Camera.setting(device, "get_record_config", null, "record_quality", 0), audio);
        }
    }

    @Implementation
    protected long nativeCreateWithAudio(long pipePtr, boolean enableAudio) {
        return Handles.put(new Local(pipePtr, enableAudio));
    }

    @Implementation
    protected void nativePrepare(long streamPtr, int startTimestamp, int endTimestamp) {
        Replay.with(streamPtr, replay -> replay.range(startTimestamp, endTimestamp));
    }

    @Implementation
    protected void nativeSeek(long streamPtr, long timestampInSecond) {
        Replay.with(streamPtr, replay -> replay.seek(timestampInSecond));
    }

    @Implementation
    protected void nativeSetSpeed(long streamPtr, int speed) {
        Replay.with(streamPtr, replay -> replay.speed(speed));
    }

    /** Resends the resume instruct older devices need: the device goes on sending. */
    @Implementation
    protected void nativeCompatibleOnResumeInstruct(long streamPtr) {
        Feed.on(streamPtr, Feed::resume);
    }

    @Implementation
    protected int nativeIsStarted(long streamPtr) {
        return Feed.flag(streamPtr, Feed::isStarted);
    }

    @Implementation
    protected int nativeIsPaused(long streamPtr) {
        return Feed.flag(streamPtr, Feed::isPaused);
    }

    @Implementation
    protected void nativeStart(long streamPtr) {
        Feed.on(streamPtr, Feed::start);
    }

    @Implementation
    protected void nativeStop(long streamPtr) {
        Feed.on(streamPtr, Feed::stop);
    }

    @Implementation
    protected void nativePause(long streamPtr) {
        Feed.on(streamPtr, Feed::pause);
    }

    @Implementation
    protected void nativeResume(long streamPtr) {
        Feed.on(streamPtr, Feed::resume);
    }

    @Implementation
    protected long nativeGetIndexedProvider(long streamPtr, int index) {
        return Feed.provider(streamPtr, index);
    }

    @Implementation
    protected void nativeRelease(long streamPtr) {
        Feed.release(streamPtr);
    }
}
