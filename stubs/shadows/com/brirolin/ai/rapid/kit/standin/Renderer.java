// Part of the stand-in for the RapidKit native libraries: a media player (a decoder and renderer,
// not rebuilt). On its own thread it reads the MediaSource it was prepared with and reports render
// state, pts and uts to its MediaPlayer as the frames come; it keeps the size of the frame shown,
// writes captures and recordings, and hands decoded audio to its aout, starting, pausing and
// stopping the aout's AoutAudioTrackProxy as native code does.
package com.brirolin.ai.rapid.kit.standin;

import android.graphics.Bitmap;

import com.brirolin.ai.rapid.kit.media.MediaPlayer;
import com.brirolin.ai.rapid.kit.standin.MediaSource.Frame;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class Renderer {
    static final int STARTED = 0;
    static final int BUFFERING = 1;
    static final int COMPLETED = 2;
    static final int PAUSED = 3;
    /** How long the source may run dry while playing before the player reports buffering. */
    private static final long STALL_NS = 1_000_000_000L;

    private final MediaPlayer player;
    volatile MediaSource source;
    volatile boolean mute;
    volatile boolean aoutEnabled = true;
    volatile boolean ptsFunc;
    volatile boolean utsFunc;
    volatile boolean stateFunc;
    volatile boolean durationFunc;
    volatile int state = -1;
    volatile int width;
    volatile int height;
    volatile long pts;
    volatile long uts;
    volatile long recordDuration;
    private ShadowSDL.Aout aout;
    private Thread thread;
    private boolean paused;
    private boolean keyed;
    private long lastFrameNanos;
    private DataOutputStream record;
    private long recordStartPts;

    Renderer(MediaPlayer player) {
        this.player = player;
    }

    synchronized void setAout(ShadowSDL.Aout aout) {
        this.aout = aout;
        aout.owner = this;
    }

    synchronized void start() {
        if (thread != null) {
            return;
        }
        paused = false;
        keyed = false;
        lastFrameNanos = System.nanoTime();
        setState(BUFFERING);
        if (aout != null && aoutEnabled && aout.spec() != null) {
            startAout();
        }
        thread = new Thread(this::run, "rapid-render");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void pause() {
        if (thread == null || paused) {
            return;
        }
        paused = true;
        setState(PAUSED);
        if (aout != null) {
            aout.proxy.pause();
        }
    }

    synchronized void resume() {
        if (thread == null || !paused) {
            return;
        }
        paused = false;
        lastFrameNanos = System.nanoTime();
        setState(BUFFERING);
        if (aout != null) {
            aout.proxy.resume();
        }
        notifyAll();
    }

    void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            notifyAll();
            if (t != null && aout != null) {
                aout.proxy.stop();
            }
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void destroy() {
        stop();
        stopRecord();
    }

    /** Writes a JPEG of the shown frame's size; 0 when no frame has been shown or writing failed. */
    synchronized int capture(String path) {
        if (width <= 0 || height <= 0 || path == null) {
            return 0;
        }
        // The JPEG is of a new, blank bitmap of the shown frame's size (a fresh ARGB_8888 bitmap
        // has all pixels zero), not of the decoded picture a real player would capture.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        } finally {
            bitmap.recycle();
        }
    }

    /** Records the frames shown from the next key frame on, each as length, pts and bytes. */
    synchronized int startRecord(String path) {
        if (record != null || path == null) {
            return 0;
        }
        try {
            record = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        } catch (IOException e) {
            return 0;
        }
        recordStartPts = -1;
        recordDuration = 0;
        return 1;
    }

    synchronized int stopRecord() {
        if (record == null) {
            return 0;
        }
        int result = 1;
        try {
            record.close();
        } catch (IOException e) {
            result = 0;
        }
        record = null;
        if (durationFunc) {
            player.onRecordDurationChanged(recordDuration);
        }
        return result;
    }

    private void run() {
        Thread me = Thread.currentThread();
        Frame frame = null;
        try {
            while (true) {
                MediaSource s;
                synchronized (this) {
                    while (thread == me && paused) {
                        wait();
                    }
                    if (thread != me) {
                        return;
                    }
                    if (frame != null) {
                        render(frame);
                        frame = null;
                    } else if (state == STARTED && System.nanoTime() - lastFrameNanos > STALL_NS) {
                        setState(BUFFERING);
                    }
                    s = source;
                }
                if (s == null) {
                    Thread.sleep(50);
                } else {
                    frame = s.poll(50);
                }
            }
        } catch (InterruptedException e) {
            // The player is going away.
        }
    }

    private void render(Frame frame) {
        if (frame.kind == Frame.END) {
            keyed = false;
            setState(COMPLETED);
        } else if (frame.kind == Frame.AUDIO) {
            if (aout != null && aoutEnabled) {
                if (aout.open(frame.sampleRate, 1)) {
                    startAout();
                }
                aout.write(MediaSource.decodeAlaw(frame.data));
            }
        } else {
            // Video frames are never decoded or drawn here, unlike a real renderer: a key frame
            // only sets the width and height, and each frame after it only moves pts and uts and
            // feeds the recording.
            boolean key = MediaSource.isKey(frame.data);
            if (key) {
                int[] size = MediaSource.size(frame.data);
                width = size[0];
                height = size[1];
                keyed = true;
            }
            if (!keyed) {
                return;
            }
            lastFrameNanos = System.nanoTime();
            pts = frame.pts;
            uts = frame.uts;
            if (record != null && (key || recordStartPts >= 0)) {
                writeRecord(frame);
            }
            setState(STARTED);
            if (ptsFunc) {
                player.onPtsChanged(pts);
            }
            if (utsFunc) {
                player.onUtsChanged(uts);
            }
        }
    }

    /** Starts the audio thread and unpauses it, as a native player opening its output does. */
    private void startAout() {
        aout.proxy.start();
        aout.proxy.resume();
    }

    private void writeRecord(Frame frame) {
        if (recordStartPts < 0) {
            recordStartPts = frame.pts;
        }
        try {
            record.writeInt(frame.data.length);
            record.writeLong(frame.pts);
            record.write(frame.data);
        } catch (IOException e) {
            return;
        }
        recordDuration = frame.pts - recordStartPts;
        if (durationFunc) {
            player.onRecordDurationChanged(recordDuration);
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (stateFunc) {
            player.onRenderStateChanged(newState);
        }
    }
}
