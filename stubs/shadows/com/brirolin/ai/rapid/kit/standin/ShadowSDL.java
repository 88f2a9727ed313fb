// Stand-in for the RapidKit native libraries: SDL's natives. An audio output (aout) holds the PCM a
// player decodes until its AoutAudioTrackProxy pulls it; an audio input (ain) hands on the PCM its
// AinAudioRecordProxy reads. The stand-in draws no video, so a video output is no object here.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.media.AinAudioRecordProxy;
import com.brirolin.ai.rapid.kit.media.AoutAudioTrackProxy;
import com.brirolin.ai.rapid.kit.media.SDL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.function.Consumer;

@Implements(SDL.class)
public class ShadowSDL {
    /** Answered by pull when the capacity isn't the opened buffer size. */
    static final int CAPACITY_MISMATCH = -2;

    /** An audio output: opened at the rate of the first audio a player decodes. */
    static final class Aout {
        final AoutAudioTrackProxy proxy;
        volatile Renderer owner;
        private final ArrayDeque<byte[]> pcm = new ArrayDeque<>();
        private int queued;
        private int offset;
        private int sampleRate;
        private int channels;
        private int bytesPerBuffer;
        private boolean opened;

        Aout(AoutAudioTrackProxy proxy) {
            this.proxy = proxy;
        }

        /** True only for the call that opened it. A buffer is 20 ms of 16-bit PCM. */
        synchronized boolean open(int sampleRate, int channels) {
            if (opened) {
                return false;
            }
            this.sampleRate = sampleRate;
            this.channels = channels;
            bytesPerBuffer = sampleRate / 50 * 2 * channels;
            opened = true;
            notifyAll();
            return true;
        }

        /** Keeps up to two seconds of PCM; older PCM is dropped when nobody pulls. */
        synchronized void write(byte[] data) {
            pcm.add(data);
            queued += data.length;
            while (queued - offset > sampleRate * 2 * channels * 2) {
                queued -= pcm.poll().length;
                offset = 0;
            }
            notifyAll();
        }

        synchronized int pull(byte[] buffer, int capacity, int timeoutMs) {
            if (!opened || capacity != bytesPerBuffer || capacity > buffer.length) {
                return CAPACITY_MISMATCH;
            }
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            try {
                while (pcm.isEmpty()) {
                    long left = (deadline - System.nanoTime()) / 1_000_000L;
                    if (left <= 0) {
                        return 0;
                    }
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            int pulled = 0;
            while (pulled < capacity && !pcm.isEmpty()) {
                byte[] head = pcm.peek();
                int n = Math.min(capacity - pulled, head.length - offset);
                System.arraycopy(head, offset, buffer, pulled, n);
                pulled += n;
                offset += n;
                if (offset == head.length) {
                    queued -= pcm.poll().length;
                    offset = 0;
                }
            }
            return pulled;
        }

        synchronized boolean waitOpen(int timeoutMs) throws InterruptedException {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            while (!opened) {
                long left = (deadline - System.nanoTime()) / 1_000_000L;
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        synchronized int[] spec() {
            return opened ? new int[] {sampleRate, channels, bytesPerBuffer} : null;
        }
    }

    /** An audio input: what its proxy reads goes to the sink (a chat) while one is set. */
    static final class Ain {
        final AinAudioRecordProxy proxy;
        volatile Consumer<byte[]> sink;

        Ain(AinAudioRecordProxy proxy) {
            this.proxy = proxy;
        }
    }

    @Implementation
    protected long nativeCreateAoutAudioTrackProxy(AoutAudioTrackProxy proxy) {
        return Handles.put(new Aout(proxy));
    }

    @Implementation
    protected boolean nativeAoutAudioTrackProxyGetSpec(long aoutPtr, int[] outSpec) {
        Aout aout = Handles.get(aoutPtr, Aout.class);
        int[] spec = aout == null ? null : aout.spec();
        if (spec == null) {
            return false;
        }
        System.arraycopy(spec, 0, outSpec, 0, Math.min(spec.length, outSpec.length));
        return true;
    }

    @Implementation
    protected int nativeAoutAudioTrackProxyPullPcm(long aoutPtr, byte[] buffer, int capacity, int timeoutMs) {
        Aout aout = Handles.get(aoutPtr, Aout.class);
        return aout == null ? -1 : aout.pull(buffer, capacity, timeoutMs);
    }

    @Implementation
    protected float nativeAoutAudioTrackProxyGetTargetVolume(long aoutPtr) {
        Aout aout = Handles.get(aoutPtr, Aout.class);
        Renderer owner = aout == null ? null : aout.owner;
        return owner != null && owner.mute ? 0f : 1f;
    }

    @Implementation
    protected boolean nativeAoutAudioTrackProxyWaitOpen(long aoutPtr, int timeoutMs) {
        Aout aout = Handles.get(aoutPtr, Aout.class);
        try {
            return aout != null && aout.waitOpen(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Implementation
    protected long nativeCreateByAinAudioRecord(AinAudioRecordProxy proxy) {
        return Handles.put(new Ain(proxy));
    }
}
