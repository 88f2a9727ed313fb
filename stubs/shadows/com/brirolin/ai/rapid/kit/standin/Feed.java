// Part of the stand-in for the RapidKit native libraries: a media stream a device or the cloud sends,
// the base of the live and replay streams. It has one media source per channel, each behind its own
// provider handle; once started, its thread sends frames step by step as the subclass says.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.standin.MediaSource.Frame;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

abstract class Feed {
    /** A frame every 40 ms (25 frames a second) at normal speed; every 25th is a key frame. */
    static final long FRAME_MS = 40;
    private static final int KEY_INTERVAL = 25;
    /** 40 ms of silence in G.711 A-law at 8000 Hz. */
    private static final byte[] SILENCE = new byte[320];

    static {
        Arrays.fill(SILENCE, (byte) 0xD5);
    }

    final MediaSource[] sources;
    private final long[] providers;
    private Thread thread;
    private boolean paused;
    private boolean ended;
    private boolean keyNeeded;
    private long sent;

    Feed(int channels) {
        sources = new MediaSource[channels];
        providers = new long[channels];
        for (int i = 0; i < channels; i++) {
            sources[i] = new MediaSource();
            providers[i] = Handles.put(sources[i]);
        }
    }

    /** What the stream natives the stream classes share do with the Feed behind a stream handle. */
    static void on(long streamPtr, Consumer<Feed> action) {
        Feed feed = Handles.get(streamPtr, Feed.class);
        if (feed != null) {
            action.accept(feed);
        }
    }

    static int flag(long streamPtr, Predicate<Feed> question) {
        Feed feed = Handles.get(streamPtr, Feed.class);
        return feed != null && question.test(feed) ? 1 : 0;
    }

    static long provider(long streamPtr, int index) {
        Feed feed = Handles.get(streamPtr, Feed.class);
        return feed == null ? 0 : feed.provider(index);
    }

    static void release(long streamPtr) {
        Feed feed = Handles.get(streamPtr, Feed.class);
        if (feed != null) {
            Handles.remove(streamPtr);
            feed.release();
        }
    }

    /**
     * Sends what comes next; answers how many ms to wait before the next step, or -1 at the end of
     * the stream. Runs on the feed's thread holding its lock.
     */
    abstract long step();

    private long provider(int index) {
        return index >= 0 && index < providers.length ? providers[index] : 0;
    }

    final synchronized boolean isStarted() {
        return thread != null;
    }

    final synchronized boolean isPaused() {
        return paused;
    }

    synchronized void start() {
        if (thread != null) {
            return;
        }
        paused = false;
        ended = false;
        keyNeeded = true;
        thread = new Thread(this::run, "rapid-stream");
        thread.setDaemon(true);
        thread.start();
    }

    final synchronized void stop() {
        thread = null;
        paused = false;
        notifyAll();
    }

    final synchronized void pause() {
        paused = thread != null;
    }

    final synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /** Goes on from where the subclass moved to: what the sources hold is dropped, a key frame comes next. */
    final synchronized void restart() {
        for (MediaSource source : sources) {
            source.clear();
        }
        keyNeeded = true;
        ended = false;
        notifyAll();
    }

    final synchronized void keyFrame() {
        keyNeeded = true;
    }

    private void release() {
        stop();
        for (long provider : providers) {
            Handles.remove(provider);
        }
    }

    /**
     * A video frame to every channel, 1920x1080 at quality 1 (HD) and 640x360 at any other, a key
     * frame when one is due; and audio to the first channel.
     */
    final void send(int quality, long pts, long uts, boolean audio) {
        boolean key = keyNeeded || sent % KEY_INTERVAL == 0;
        boolean hd = quality == 1;
        for (MediaSource source : sources) {
            byte[] data = MediaSource.videoFrame(key, hd ? 1920 : 640, hd ? 1080 : 360, 1024);
            source.push(new Frame(Frame.VIDEO, pts, uts, data, 0));
        }
        if (audio) {
            sources[0].push(new Frame(Frame.AUDIO, pts, uts, SILENCE, 8000));
        }
        keyNeeded = false;
        sent = key ? 1 : sent + 1;
    }

    final void sendEnd(long pts, long uts) {
        for (MediaSource source : sources) {
            source.push(Frame.end(pts, uts));
        }
    }

    private void run() {
        Thread me = Thread.currentThread();
        try {
            synchronized (this) {
                while (thread == me) {
                    if (paused || ended) {
                        wait();
                        continue;
                    }
                    long delay = step();
                    if (delay < 0) {
                        ended = true;
                    } else {
                        wait(Math.max(1, delay));
                    }
                }
            }
        } catch (InterruptedException e) {
            // The stream is going away.
        }
    }
}
