// Stand-in for the RapidKit native libraries: MediaPlayer's instance native. A player is a
// Renderer that calls back the MediaPlayer it was made for.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayer {
    @RealObject
    private MediaPlayer realPlayer;

    @Implementation
    protected long nativeCreate() {
        return Handles.put(new Renderer(realPlayer));
    }
}
