// Stand-in for the RapidKit native libraries: the natives of MediaChat's ChatChannel, the talk's way
// over a pipe to the device.
package com.brirolin.ai.rapid.kit.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brirolin.ai.rapid.kit.media.MediaChat$ChatChannel")
public class ShadowChatChannel {
    @Implementation
    protected long nativeChatChannelCreate(long pipePtr) {
        return Handles.put(new ShadowMediaChat.Channel(pipePtr));
    }

    @Implementation
    protected void nativeChatChannelFree(long chatPtr) {
        Handles.remove(chatPtr);
    }

    @Implementation
    protected void nativeChatChannelSetAudioSampleRate(long chatPtr, int sampleRate) {
        ShadowMediaChat.Channel channel = Handles.get(chatPtr, ShadowMediaChat.Channel.class);
        if (channel != null) {
            channel.rate = ShadowMediaChat.hertz(sampleRate);
        }
    }
}
