// Stand-in for the RapidKit native libraries: LiveStream's natives. A live stream is what the
// device's camera sends over an established pipe while the camera is switched on: a channel per
// lens, at the quality last switched to, with the microphone's audio on the first channel when audio
// was asked for and the microphone is on. Nothing comes while the pipe is down; a key frame comes
// first after it, after a quality switch and when one is asked for.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.LiveStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LiveStream.class)
public class ShadowLiveStream {
    static final class Live extends Feed {
        private final long pipePtr;
        private final boolean audio;
        volatile int quality;
        private long frames;

        Live(long pipePtr, boolean audio) {
            super(Camera.channels(pipePtr));
            this.pipePtr = pipePtr;
            this.audio = audio;
        }

        @Override
        long step() {
            RapidDevice device = Camera.connected(pipePtr);
            if (device == null || Camera.setting(device, "get_device_switch", null, "status", 1) != 1) {
                keyFrame();
                return FRAME_MS;
            }
            boolean microphone = audio && Camera.setting(device, "get_microphone_switch", null, "status", 1) == 1;
            send(quality, frames++ * FRAME_MS, System.currentTimeMillis(), microphone);
            return FRAME_MS;
        }
    }

    @Implementation
    protected int nativeIsStarted(long streamPtr) {
        return Feed.flag(streamPtr, Feed::isStarted);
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
    protected void nativeSwitchQuality(long streamPtr, int quality) {
        Live live = Handles.get(streamPtr, Live.class);
        if (live != null) {
            live.quality = quality;
            live.keyFrame();
        }
    }

    @Implementation
    protected int nativeCurrentQuality(long streamPtr) {
        Live live = Handles.get(streamPtr, Live.class);
        return live == null ? 0 : live.quality;
    }

    @Implementation
    protected void nativeRequestKeyFrame(long streamPtr) {
        Feed.on(streamPtr, Feed::keyFrame);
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
