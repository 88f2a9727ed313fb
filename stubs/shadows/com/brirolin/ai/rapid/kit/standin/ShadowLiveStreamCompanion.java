// Stand-in for the RapidKit native libraries: the natives of LiveStream's companion, which make a
// live stream over a pipe (a secondary one carries no audio).
package com.brirolin.ai.rapid.kit.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brirolin.ai.rapid.kit.media.LiveStream$Companion")
public class ShadowLiveStreamCompanion {
    @Implementation
    protected long nativeCreateDefaultWithAudio(long pipePtr, boolean enableAudio) {
        return Handles.put(new ShadowLiveStream.Live(pipePtr, enableAudio));
    }

    @Implementation
    protected long nativeCreateSecondary(long pipePtr) {
        return Handles.put(new ShadowLiveStream.Live(pipePtr, false));
    }
}
