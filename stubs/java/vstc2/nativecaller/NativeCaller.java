// Stand-in for the VStarcam native P2P library with its cameras (a device, not rebuilt). Cameras are
// the ones a test adds (addCamera). Like the library, it calls the object given to
// PPPPSetCallbackContext2 back by method name from its own thread: PPPPMsgNotify with the
// connection status, VideoData frames while live, CallBack_PlaybackVideoData frames while playing
// back, CallBack_RecordFileSearchResult once per SD-card file asked for.
package vstc2.nativecaller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NativeCaller {
    /** Connection statuses sent through PPPPMsgNotify (type 0). */
    public static final int ONLINE = 2;
    public static final int CONNECT_FAILED = 3;
    public static final int NO_SUCH_UID = 5;

    private static final int FRAME_MS = 50;
    private static final int PLAYBACK_BYTES_PER_FRAME = 64 * 1024;
    private static final ScheduledExecutorService DEVICE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "NativeCaller");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Camera> CAMERAS = new ConcurrentHashMap<>();
    private static volatile Object callbackContext;

    /** A camera: its uid, user and password, frame size, SD-card files, pan/tilt position and presets. */
    public static final class Camera {
        public final String uid;
        private final String user;
        private final String password;
        private final int width;
        private final int height;
        private final List<SimpleImmutableEntry<String, Integer>> files = new CopyOnWriteArrayList<>();
        private final Map<Integer, int[]> presets = new ConcurrentHashMap<>();
        private volatile int pan;
        private volatile int tilt;
        private volatile int moving = -1;
        private volatile boolean connected;
        private volatile boolean playbackPaused;
        private ScheduledFuture<?> live;
        private ScheduledFuture<?> playback;

        private Camera(String uid, String user, String password, int width, int height) {
            this.uid = uid;
            this.user = user;
            this.password = password;
            this.width = width;
            this.height = height;
        }

        /** Test hook: a file on the SD card. */
        public Camera addFile(String name, int size) {
            files.add(new SimpleImmutableEntry<>(name, size));
            return this;
        }

        private Integer sizeOf(String name) {
            for (SimpleImmutableEntry<String, Integer> file : files) {
                if (file.getKey().equals(name)) {
                    return file.getValue();
                }
            }
            return null;
        }

        public int pan() {
            return pan;
        }

        public int tilt() {
            return tilt;
        }

        /** The start code (0, 2, 4, 6) the camera is moving by, or -1 when still. */
        public int moving() {
            return moving;
        }

        /** The {pan, tilt} stored in a preset slot, or null. */
        public int[] preset(int slot) {
            return presets.get(slot);
        }

        /**
         * Commands 0, 2, 4, 6 step up, down, left, right and set the camera moving that way; 1, 3, 5, 7
         * stop them; 30 + 2n stores slot n, 31 + 2n recalls it.
         */
        private synchronized boolean ptz(int command) {
            switch (command) {
                case 0: tilt++; moving = command; return true;
                case 2: tilt--; moving = command; return true;
                case 4: pan--; moving = command; return true;
                case 6: pan++; moving = command; return true;
                case 1: case 3: case 5: case 7:
                    if (moving == command - 1) {
                        moving = -1;
                    }
                    return true;
            }
            if (command < 30 || command > 61) {
                return false;
            }
            int slot = (command - 30) / 2;
            if (command % 2 == 0) {
                presets.put(slot, new int[]{pan, tilt});
                return true;
            }
            int[] stored = presets.get(slot);
            if (stored != null) {
                pan = stored[0];
                tilt = stored[1];
            }
            return stored != null;
        }

        /** An I420 frame: luma ramps with x, the frame number and pan; chroma follows tilt. */
        private byte[] frame(int number) {
            int lumaSize = width * height;
            byte[] frame = new byte[lumaSize * 3 / 2];
            for (int i = 0; i < lumaSize; i++) {
                frame[i] = (byte) (i % width + number + pan * 16);
            }
            for (int i = lumaSize; i < frame.length; i++) {
                frame[i] = (byte) (i < lumaSize * 5 / 4 ? 128 + tilt * 8 : 128);
            }
            return frame;
        }

        private synchronized void stopStreams() {
            cancel(live);
            cancel(playback);
            live = null;
            playback = null;
        }
    }

    /** Test hook: a camera reachable by uid with user and password, sending frames of width x height. */
    public static Camera addCamera(String uid, String user, String password, int width, int height) {
        Camera camera = new Camera(uid, user, password, width, height);
        CAMERAS.put(uid, camera);
        return camera;
    }

    public static void PPPPInitialOther(String initString) {
    }

    public static void Init() {
    }

    public static void PPPPSetCallbackContext2(Object context, int flag) {
        callbackContext = context;
    }

    public static int StartPPPPExt(String did, String user, String pwd, int bEnableLanSearch, String accountName,
                                   String serverString, int connectType) {
        DEVICE.execute(() -> {
            Camera camera = CAMERAS.get(did);
            int status = camera == null ? NO_SUCH_UID
                    : camera.user.equals(user) && camera.password.equals(pwd) ? ONLINE : CONNECT_FAILED;
            if (camera != null) {
                camera.connected = status == ONLINE;
            }
            callBack("PPPPMsgNotify", did, 0, status);
        });
        return 0;
    }

    public static int StopPPPP(String did) {
        Camera camera = CAMERAS.get(did);
        if (camera == null) {
            return -1;
        }
        camera.connected = false;
        camera.stopStreams();
        return 0;
    }

    public static int StartPPPPLivestream(String did, int streamType, int substream) {
        Camera camera = connected(did);
        if (camera == null) {
            return -1;
        }
        synchronized (camera) {
            cancel(camera.live);
            int[] number = {0};
            camera.live = DEVICE.scheduleAtFixedRate(() -> {
                byte[] frame = camera.frame(number[0]);
                callBack("VideoData", did, frame, 1, frame.length, number[0], camera.width,
                        number[0] * FRAME_MS, (short) camera.height, 0, 0, 1000 / FRAME_MS);
                number[0]++;
            }, 0, FRAME_MS, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    public static int StopPPPPLivestream(String did) {
        Camera camera = CAMERAS.get(did);
        if (camera == null) {
            return -1;
        }
        synchronized (camera) {
            cancel(camera.live);
            camera.live = null;
        }
        return 0;
    }

    public static int PPPPPTZControl(String did, int command) {
        Camera camera = connected(did);
        return camera != null && camera.ptz(command) ? 0 : -1;
    }

    /** Sends the files of page pageIndex (pageSize files a page), each with the total, its number and endFlag 1 on the last. */
    public static int PPPPGetSDCardRecordFileList(String did, int pageIndex, int pageSize) {
        Camera camera = connected(did);
        if (camera == null) {
            return -1;
        }
        DEVICE.execute(() -> {
            List<SimpleImmutableEntry<String, Integer>> files = new ArrayList<>(camera.files);
            int from = pageIndex * pageSize;
            int to = Math.min(files.size(), from + pageSize);
            for (int i = from; i < to; i++) {
                callBack("CallBack_RecordFileSearchResult", did, files.get(i).getKey(), files.get(i).getValue(),
                        files.size(), i, 0, 0, i == to - 1 ? 1 : 0);
            }
        });
        return 0;
    }

    /** Plays filename from offset: one frame per 64 KB of it, the last with halt 1; paused frames wait. */
    public static int StartPlayBack(String did, String filename, int offset, int length, String cachePath,
                                    int sdkVersion, int streamId) {
        Camera camera = connected(did);
        Integer size = camera == null ? null : camera.sizeOf(filename);
        if (size == null || offset < 0 || offset >= size) {
            return -1;
        }
        int frames = Math.max(1, (Math.min(length, size) - offset) / PLAYBACK_BYTES_PER_FRAME);
        synchronized (camera) {
            cancel(camera.playback);
            camera.playbackPaused = false;
            int[] number = {0};
            camera.playback = DEVICE.scheduleAtFixedRate(() -> {
                if (camera.playbackPaused || number[0] >= frames) {
                    return;
                }
                byte[] frame = camera.frame(number[0]);
                callBack("CallBack_PlaybackVideoData", did, frame, 1, frame.length, camera.width, camera.height,
                        number[0] * FRAME_MS, 1, 0, number[0] == frames - 1 ? 1 : 0);
                number[0]++;
            }, 0, FRAME_MS, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    public static int PausePlayBack(String did, int pause) {
        Camera camera = connected(did);
        if (camera == null || camera.playback == null) {
            return -1;
        }
        camera.playbackPaused = pause != 0;
        return 0;
    }

    public static int StopPlayBack(String did) {
        Camera camera = CAMERAS.get(did);
        if (camera == null) {
            return -1;
        }
        synchronized (camera) {
            cancel(camera.playback);
            camera.playback = null;
        }
        return 0;
    }

    /** I420 to RGB565, two bytes a pixel, low byte first (the byte order of Bitmap's RGB_565 buffer). */
    public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
        int lumaSize = width * height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int chroma = (row / 2) * (width / 2) + col / 2;
                float y = yuv[row * width + col] & 0xff;
                float u = (yuv[lumaSize + chroma] & 0xff) - 128;
                float v = (yuv[lumaSize + lumaSize / 4 + chroma] & 0xff) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344f * u - 0.714f * v);
                int b = clamp(y + 1.772f * u);
                int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                int at = (row * width + col) * 2;
                rgb[at] = (byte) pixel;
                rgb[at + 1] = (byte) (pixel >> 8);
            }
        }
        return 0;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static Camera connected(String did) {
        Camera camera = did == null ? null : CAMERAS.get(did);
        return camera != null && camera.connected ? camera : null;
    }

    private static void cancel(ScheduledFuture<?> task) {
        if (task != null) {
            task.cancel(false);
        }
    }

    /** Calls the context's public method of that name and arity, as the library does through JNI. */
    private static void callBack(String name, Object... args) {
        Object target = callbackContext;
        if (target == null) {
            return;
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
