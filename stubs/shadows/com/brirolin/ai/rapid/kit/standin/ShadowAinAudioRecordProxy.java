// Stand-in for the RapidKit native libraries: AinAudioRecordProxy's native. The PCM a proxy reads
// goes to the sink of the audio input behind its handle.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.AinAudioRecordProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.function.Consumer;

@Implements(AinAudioRecordProxy.class)
public class ShadowAinAudioRecordProxy {
    @Implementation
    protected static void nativeOnPcm(long nativeHandle, byte[] data, int size) {
        ShadowSDL.Ain ain = Handles.get(nativeHandle, ShadowSDL.Ain.class);
        Consumer<byte[]> sink = ain == null ? null : ain.sink;
        if (sink != null) {
            sink.accept(Arrays.copyOf(data, size));
        }
    }
}
