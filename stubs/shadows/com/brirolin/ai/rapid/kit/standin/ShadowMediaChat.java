// Stand-in for the RapidKit native libraries: MediaChat's natives (talk). While started, a chat sends
// what its audio input reads, as G.711 A-law, over its chat channel's pipe to the device, whose
// speaker keeps what it heard; start and stop start and stop the input's AinAudioRecordProxy, at the
// chat's own rate when it was given one and else at its channel's, as native code does.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.MediaChat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaChat.class)
public class ShadowMediaChat {
    private static final Map<String, ByteArrayOutputStream> HEARD = new HashMap<>();

    /** The talk a device's speaker has played, in G.711 A-law. */
    public static byte[] heard(String deviceId) {
        synchronized (HEARD) {
            ByteArrayOutputStream heard = HEARD.get(deviceId);
            return heard == null ? new byte[0] : heard.toByteArray();
        }
    }

    /** A rate code (MediaChat.AudioSampleRate's value) in Hz. */
    static int hertz(int code) {
        return code == 1 ? 16000 : 8000;
    }

    static final class Channel {
        final long pipePtr;
        volatile int rate = 8000;

        Channel(long pipePtr) {
            this.pipePtr = pipePtr;
        }
    }

    static final class Chat {
        volatile ShadowSDL.Ain ain;
        volatile Channel channel;
        volatile int rate;
        volatile boolean started;

        synchronized void start() {
            if (started) {
                return;
            }
            started = true;
            if (ain != null) {
                Channel through = channel;
                ain.sink = pcm -> send(through, pcm);
                ain.proxy.start(rate != 0 ? rate : through != null ? through.rate : 8000);
            }
        }

        synchronized void stop() {
            started = false;
            if (ain != null) {
                ain.sink = null;
                ain.proxy.stop();
            }
        }

        private static void send(Channel channel, byte[] pcm) {
            RapidDevice device = channel == null ? null : Camera.connected(channel.pipePtr);
            if (device != null) {
                byte[] alaw = MediaSource.encodeAlaw(pcm, pcm.length);
                synchronized (HEARD) {
                    HEARD.computeIfAbsent(device.id(), id -> new ByteArrayOutputStream()).write(alaw, 0, alaw.length);
                }
            }
        }
    }

    @Implementation
    protected long nativeCreate() {
        return Handles.put(new Chat());
    }
}
