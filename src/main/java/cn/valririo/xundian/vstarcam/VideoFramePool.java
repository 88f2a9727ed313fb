/*
 * Sits between a producer thread and MyRenderer. pushBytes copies each frame into a held array,
 * and run, on this thread, takes whatever frame is held once per period and passes it to
 * writeSample. Both sides hold the object's lock around the frame and its size.
 */
package cn.valririo.xundian.vstarcam;

/**
 * Keeps the newest YUV420 frame given to pushBytes and hands it to the renderer at the frame rate
 * set, on its own thread, from start() until exit(). Frames that arrive faster are dropped.
 */
public class VideoFramePool extends Thread {
    private final MyRenderer renderer;
    private int frameRate = 15;
    private volatile boolean running;
    private byte[] frame;
    private int width;
    private int height;

    public VideoFramePool(MyRenderer renderer) {
        super("VideoFramePool");
        this.renderer = renderer;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public synchronized void pushBytes(byte[] data, int len, int width, int height) {
        // A new array is made when none is held or the length changed. Since run clears the field
        // after taking a frame, an array handed to the renderer is never written here again; data
        // must hold at least len bytes or arraycopy throws.
        if (frame == null || frame.length != len) {
            frame = new byte[len];
        }
        System.arraycopy(data, 0, frame, 0, len);
        this.width = width;
        this.height = height;
    }

    @Override
    public synchronized void start() {
        running = true;
        // running is set before the thread starts, so the loop does not end on its first check.
        super.start();
    }

    public void exit() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            byte[] next = null;
            int w = 0;
            int h = 0;
            synchronized (this) {
                if (frame != null) {
                    next = frame;
                    w = width;
                    h = height;
                    frame = null;
                }
            }
            if (next != null) {
                renderer.writeSample(next, w, h);
            }
            try {
                // At the default 15 the pause is 1000/15 = 66 ms; the interrupt sent by exit ends
                // the loop at once.
                Thread.sleep(1000L / frameRate);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
