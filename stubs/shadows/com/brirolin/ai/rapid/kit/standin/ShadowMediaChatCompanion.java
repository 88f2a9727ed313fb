// Stand-in for the RapidKit native libraries: the natives of MediaChat's companion, each on the chat
// behind the chat handle (nothing happens for a freed handle).
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.standin.ShadowMediaChat.Chat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.Consumer;

@Implements(className = "com.brirolin.ai.rapid.kit.media.MediaChat$Companion")
public class ShadowMediaChatCompanion {
    private static void on(long chatPtr, Consumer<Chat> action) {
        Chat chat = Handles.get(chatPtr, Chat.class);
        if (chat != null) {
            action.accept(chat);
        }
    }

    @Implementation
    protected void nativeRelease(long chatPtr) {
        on(chatPtr, chat -> {
            Handles.remove(chatPtr);
            chat.stop();
        });
    }

    @Implementation
    protected void nativeStart(long chatPtr) {
        on(chatPtr, Chat::start);
    }

    @Implementation
    protected void nativeStop(long chatPtr) {
        on(chatPtr, Chat::stop);
    }

    @Implementation
    protected int nativeIsStarted(long chatPtr) {
        Chat chat = Handles.get(chatPtr, Chat.class);
        return chat != null && chat.started ? 1 : 0;
    }

    @Implementation
    protected void nativeSetAudioSampleRate(long chatPtr, int sampleRate) {
        on(chatPtr, chat -> chat.rate = ShadowMediaChat.hertz(sampleRate));
    }

    @Implementation
    protected void nativeSetAin(long chatPtr, long ainPtr) {
        on(chatPtr, chat -> chat.ain = Handles.get(ainPtr, ShadowSDL.Ain.class));
    }

    @Implementation
    protected void nativeSetChatChannel(long chatPtr, long channelPtr) {
        on(chatPtr, chat -> chat.channel = Handles.get(channelPtr, ShadowMediaChat.Channel.class));
    }
}
