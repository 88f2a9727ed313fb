// Stand-in for the RapidKit native libraries: the natives of MediaPlayer's companion, each on the
// Renderer behind the player handle (nothing happens for a freed handle).
package com.brirolin.ai.rapid.kit.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.Consumer;
import java.util.function.Function;

@Implements(className = "com.brirolin.ai.rapid.kit.media.MediaPlayer$Companion")
public class ShadowMediaPlayerCompanion {
    private static void on(long playerPtr, Consumer<Renderer> action) {
        Renderer r = Handles.get(playerPtr, Renderer.class);
        if (r != null) {
            action.accept(r);
        }
    }

    private static <T> T ask(long playerPtr, Function<Renderer, T> question, T otherwise) {
        Renderer r = Handles.get(playerPtr, Renderer.class);
        return r == null ? otherwise : question.apply(r);
    }

    @Implementation
    protected void nativeDestroy(long playerPtr) {
        on(playerPtr, r -> {
            Handles.remove(playerPtr);
            r.destroy();
        });
    }

    @Implementation
    protected void nativeSetAout(long playerPtr, long aoutPtr) {
        ShadowSDL.Aout aout = Handles.get(aoutPtr, ShadowSDL.Aout.class);
        on(playerPtr, r -> r.setAout(aout));
    }

    @Implementation
    protected void nativePrepare(long playerPtr, long providerPtr) {
        on(playerPtr, r -> r.source = Handles.get(providerPtr, MediaSource.class));
    }

    @Implementation
    protected void nativeStart(long playerPtr) {
        on(playerPtr, Renderer::start);
    }

    @Implementation
    protected void nativePause(long playerPtr) {
        on(playerPtr, Renderer::pause);
    }

    @Implementation
    protected void nativeResume(long playerPtr) {
        on(playerPtr, Renderer::resume);
    }

    @Implementation
    protected void nativeStop(long playerPtr) {
        on(playerPtr, Renderer::stop);
    }

    @Implementation
    protected int nativeState(long playerPtr) {
        return ask(playerPtr, r -> r.state, -1);
    }

    @Implementation
    protected void nativeMute(long playerPtr, int mute) {
        on(playerPtr, r -> r.mute = mute == 1);
    }

    @Implementation
    protected int nativeIsMute(long playerPtr) {
        return ask(playerPtr, r -> r.mute ? 1 : 0, 0);
    }

    @Implementation
    protected int nativeCapture(long playerPtr, String path) {
        return ask(playerPtr, r -> r.capture(path), 0);
    }

    @Implementation
    protected int nativeStartRecord(long playerPtr, String path) {
        return ask(playerPtr, r -> r.startRecord(path), 0);
    }

    @Implementation
    protected int nativeStopRecord(long playerPtr) {
        return ask(playerPtr, Renderer::stopRecord, 0);
    }

    @Implementation
    protected long nativeGetRecordDurationMs(long playerPtr) {
        return ask(playerPtr, r -> r.recordDuration, 0L);
    }

    @Implementation
    protected void nativeEnableAout(long playerPtr, int enable) {
        on(playerPtr, r -> r.aoutEnabled = enable == 1);
    }

    @Implementation
    protected int nativeGetPixelWidth(long playerPtr) {
        return ask(playerPtr, r -> r.width, 0);
    }

    @Implementation
    protected int nativeGetPixelHeight(long playerPtr) {
        return ask(playerPtr, r -> r.height, 0);
    }

    @Implementation
    protected long nativeGetUts(long playerPtr) {
        return ask(playerPtr, r -> r.uts, 0L);
    }

    @Implementation
    protected long nativeGetPts(long playerPtr) {
        return ask(playerPtr, r -> r.pts, 0L);
    }

    @Implementation
    protected void nativeSetPtsFunc(long playerPtr) {
        on(playerPtr, r -> r.ptsFunc = true);
    }

    @Implementation
    protected void nativeSetUtsFunc(long playerPtr) {
        on(playerPtr, r -> r.utsFunc = true);
    }

    @Implementation
    protected void nativeSetRenderStateFunc(long playerPtr) {
        on(playerPtr, r -> r.stateFunc = true);
    }

    @Implementation
    protected void nativeSetRecordDurationFunc(long playerPtr) {
        on(playerPtr, r -> r.durationFunc = true);
    }
}
