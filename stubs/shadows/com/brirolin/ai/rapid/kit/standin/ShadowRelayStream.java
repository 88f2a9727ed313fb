// Stand-in for the RapidKit native libraries: RelayStream's natives. A relay stream has one channel,
// sent by nobody but its caller: the packets enqueued on it (each taken over and freed) reach the
// media source of its provider 0.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.RelayStream;
import com.brirolin.ai.rapid.kit.standin.MediaSource.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RelayStream.class)
public class ShadowRelayStream {
    static final class Relay extends Feed {
        Relay() {
            super(1);
        }

        @Override
        long step() {
            return -1;
        }
    }

    @Implementation
    protected long nativeCreate(String deviceId) {
        return Handles.put(new Relay());
    }

    @Implementation
    protected void nativeEnqueue(long streamPtr, long packetPtr) {
        Relay relay = Handles.get(streamPtr, Relay.class);
        Frame[] frames = Handles.get(packetPtr, Frame[].class);
        if (relay == null || frames == null) {
            return;
        }
        Handles.remove(packetPtr);
        for (Frame frame : frames) {
            relay.sources[0].push(frame);
        }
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
