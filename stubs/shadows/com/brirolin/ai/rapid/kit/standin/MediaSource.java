// Part of the stand-in for the RapidKit native libraries: the media source behind a provider handle.
// A stream fills it with frames, a player reads them. The stand-in's video bitstream: byte 0 is 1
// for a key frame and 0 for a delta frame; a key frame goes on with its width and height (16 bits
// each, big-endian). Audio is G.711 A-law (ITU-T G.711), 8000 Hz mono unless the frame says else.
package com.brirolin.ai.rapid.kit.standin;

import java.util.ArrayDeque;

public final class MediaSource {
    /** One unit a stream hands on: a video frame, an audio frame, or the end of the stream. */
    public static final class Frame {
        public static final int VIDEO = 0;
        public static final int AUDIO = 1;
        public static final int END = 2;

        public final int kind;
        /** Presentation time and wall-clock (UTC) time, both in milliseconds. */
        public final long pts;
        public final long uts;
        public final byte[] data;
        public final int sampleRate;

        public Frame(int kind, long pts, long uts, byte[] data, int sampleRate) {
            this.kind = kind;
            this.pts = pts;
            this.uts = uts;
            this.data = data;
            this.sampleRate = sampleRate;
        }

        public static Frame end(long pts, long uts) {
            return new Frame(END, pts, uts, new byte[0], 0);
        }
    }

    /** Frames held for a reader that falls behind; older ones are dropped past this. */
    private static final int CAPACITY = 512;

    private final ArrayDeque<Frame> frames = new ArrayDeque<>();

    public synchronized void push(Frame frame) {
        if (frames.size() == CAPACITY) {
            frames.poll();
        }
        frames.add(frame);
        notifyAll();
    }

    /** The next frame, waiting up to timeoutMs for one; null when none came. */
    public synchronized Frame poll(long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (frames.isEmpty()) {
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return frames.poll();
    }

    public synchronized void clear() {
        frames.clear();
    }

    /** A frame of the stand-in's video bitstream; the bytes past the header stand for the picture. */
    public static byte[] videoFrame(boolean key, int width, int height, int size) {
        byte[] data = new byte[Math.max(size, 5)];
        data[0] = (byte) (key ? 1 : 0);
        if (key) {
            data[1] = (byte) (width >> 8);
            data[2] = (byte) width;
            data[3] = (byte) (height >> 8);
            data[4] = (byte) height;
        }
        return data;
    }

    public static boolean isKey(byte[] data) {
        return data.length >= 5 && data[0] == 1;
    }

    /** Width and height of a key frame. */
    public static int[] size(byte[] data) {
        return new int[] {((data[1] & 0xff) << 8) | (data[2] & 0xff), ((data[3] & 0xff) << 8) | (data[4] & 0xff)};
    }

    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /** 16-bit little-endian PCM to A-law, one byte per sample. */
    public static byte[] encodeAlaw(byte[] pcm, int size) {
        byte[] out = new byte[size / 2];
        for (int i = 0; i < out.length; i++) {
            int value = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) >> 3;
            int mask = 0xD5;
            if (value < 0) {
                mask = 0x55;
                value = -value - 1;
            }
            int segment = 0;
            while (segment < 8 && value > SEGMENT_END[segment]) {
                segment++;
            }
            int a = segment >= 8 ? 0x7F : (segment << 4) | ((segment < 2 ? value >> 1 : value >> segment) & 0xF);
            out[i] = (byte) (a ^ mask);
        }
        return out;
    }

    /** A-law to 16-bit little-endian PCM. */
    public static byte[] decodeAlaw(byte[] alaw) {
        byte[] out = new byte[alaw.length * 2];
        for (int i = 0; i < alaw.length; i++) {
            int a = (alaw[i] ^ 0x55) & 0xff;
            int t = (a & 0xF) << 4;
            int segment = (a & 0x70) >> 4;
            t += segment == 0 ? 8 : 0x108;
            if (segment > 1) {
                t <<= segment - 1;
            }
            int value = (a & 0x80) != 0 ? t : -t;
            out[2 * i] = (byte) value;
            out[2 * i + 1] = (byte) (value >> 8);
        }
        return out;
    }
}
