/*
 * Bridges a Flutter method channel to a native camera library. Dart calls arrive through the
 * handler installed by setup; they set the device parameters, open the peer connection, start live
 * or playback streams and send pan/tilt and preset commands, each keyed by the stored device id.
 * The native library calls back into the one shared instance, and callbacks for any other device
 * id are dropped. Frames from either stream go to the screenshot check and to the frame pool
 * behind the GL renderer built in createView. Connect, first-frame, progress and record-list
 * events are posted back to Dart on the main thread. The order of calls matters: setParams, then
 * start, then startLive or startPlayback. createView must have run before startPlayback or a
 * screenshot, because both read the view's cache directory.
 */
package cn.valririo.xundian.vstarcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vstc2.nativecaller.NativeCaller;

/**
 * Singleton whose private constructor registers it as the native callback target, so every native
 * event for the process lands on this one object.
 */
public class IPCameraController extends NativeCallbackAdapter {
    /**
     * Values the Dart side passes to move, startMove and stopMove; getMoveCommand turns them into
     * PTZ codes.
     */
    public final static int DIRECTION_UP = 0;
    public final static int DIRECTION_DOWN = 1;
    public final static int DIRECTION_LEFT = 2;
    public final static int DIRECTION_RIGHT = 3;

    private final String TAG = "IPCameraController";

    private static IPCameraController instance = null;
    /**
     * Set once the native setup has run in the constructor, so the library is set up only once per
     * process.
     */
    private static boolean initialized = false;

    /**
     * Device id, user and password come from setParams. Every native call and every callback
     * filter uses this id.
     */
    private String did;
    private String user;
    private String pass;

    private MethodChannel methodChannel;

    private GLSurfaceView playSurface;

    private VideoFramePool framePool;

    private MyRenderer myRenderer;

    /**
     * Dart results held until a native callback completes them. The code that answers a result
     * clears its field first, so each result is answered once.
     */
    private MethodChannel.Result connectResult;
    private MethodChannel.Result recordResult;

    /**
     * Record which native sessions are open, so stop and stopPlay only close what was started.
     * setParams resets all of them.
     */
    private boolean isStarted = false;
    private boolean isLiveStreamPlaying = false;
    private boolean isPlayBackPlaying = false;
    private boolean isTakingScreenshot = false;
    private MethodChannel.Result screenshotResult;

    /**
     * Time in ms of the last progress post. Zero lets the next playback frame post at once.
     */
    private long lastNotifyTime;

    /**
     * Set when the first frame of each stream has been reported to Dart. stopPlay clears them, so
     * a restarted stream reports again.
     */
    private boolean isLiveReceived = false;
    private boolean isPlaybackReceived = false;

    /**
     * Collects record-search results from getRecords until the final callback.
     */
    JSONArray records;

    /**
     * Posts method channel replies and invokes onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    public static IPCameraController getInstance() {
        synchronized (IPCameraController.class) {
            if (instance == null) {
                instance = new IPCameraController();
            }
        }
        return instance;
    }

    /**
     * Reached only through getInstance. The native setup, Init and callback registration run under
     * the initialized guard.
     */
    private IPCameraController() {
        if (!initialized) {
            NativeCaller.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");

            NativeCaller.Init();
            NativeCaller.PPPPSetCallbackContext2(this, -1);
            initialized = true;
        }
    }

    public void setup(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;

        // Cases that reply 0 at once have already made their native call. start, takeScreenshot
        // and getRecords keep the result and answer it later from a callback. The (int) and Map
        // casts throw if Dart sends another type. Unknown method names get notImplemented.
        methodChannel.setMethodCallHandler((call, result) -> {
            Log.d(TAG, "call " + call.method);
            switch (call.method) {
                case "setParams":
                    setParams((Map<String, String>) call.arguments);
                    result.success(0);
                    break;
                case "start":
                    start(result);
                    break;
                case "stop":
                    stop();
                    result.success(0);
                    break;
                case "stopPlay":
                    stopPlay();
                    result.success(0);
                    break;
                case "startLive":
                    startLive();
                    result.success(0);
                    break;
                case "move":
                    move((int) call.arguments);
                    result.success(0);
                    break;
                case "startMove":
                    startMove((int) call.arguments);
                    result.success(0);
                    break;
                case "stopMove":
                    stopMove((int) call.arguments);
                    result.success(0);
                    break;
                case "setPrefab":
                    setPrefab((int) call.arguments);
                    result.success(0);
                    break;
                case "runPrefab":
                    runPrefab((int) call.arguments);
                    result.success(0);
                    break;
                case "startPlayback":
                    startPlayback((Map<String, Object>) call.arguments);
                    result.success(0);
                    break;
                case "pausePlayback":
                    pausePlayback((Map<String, Object>) call.arguments);
                    result.success(0);
                    break;
                case "takeScreenshot":
                    takeScreenshot(result);
                    break;
                case "getRecords":
                    getRecords(result);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    /**
     * Sends 1 to pause and 0 to resume, and does nothing when no playback is open. The map must
     * hold a boolean "pause", otherwise unboxing throws.
     */
    private void pausePlayback(Map<String, Object> args) {
        boolean pause = (boolean) args.get("pause");
        int pauseFlag = pause ? 1 : 0;
        if (isPlayBackPlaying) {
            NativeCaller.PausePlayBack(did, pauseFlag);
        }
    }

    /**
     * Drops any earlier surface and renderer, and exits the earlier frame pool before a new pool
     * replaces it.
     */
    public void createView(Context context, int viewId) {
        Log.d(TAG, "createView");
        if (playSurface != null) {
            playSurface = null;
        }
        if (myRenderer != null) {
            myRenderer = null;
        }
        if (framePool != null) {
            framePool.exit();
            framePool = null;
        }
        // A new GLSurfaceView is built on every call, because setRenderer may be called only once
        // per view.
        playSurface = new GLSurfaceView(context);
        playSurface.setId(viewId);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playSurface.setLayoutParams(params);
        myRenderer = new MyRenderer(playSurface);

        framePool = new VideoFramePool(myRenderer);
        framePool.setFrameRate(15);
        // The pool is started before the renderer is attached; it paces frames at 15 per second.
        framePool.start();

        playSurface.setRenderer(myRenderer);
    }

    public void dispose() {
    }

    public View getView() {
        Log.d(TAG, "getView");
        return playSurface;
    }

    /**
     * Closes any session for the old device while did still names it, because stop uses the
     * current did. Then it clears every flag so the new device starts fresh. A missing key leaves
     * that field null.
     */
    public void setParams(Map<String, String> params) {
        stop();

        did = params.get("did");
        user = params.get("user");
        pass = params.get("pass");

        isStarted = false;
        isLiveStreamPlaying = false;
        isPlayBackPlaying = false;
        isTakingScreenshot = false;
        isLiveReceived = false;
        isPlaybackReceived = false;
        lastNotifyTime = 0;
    }

    /**
     * Preset n stores with code n*2+30 and recalls with n*2+31, so preset 2 gives 34 and 35.
     */
    public void setPrefab(int cmd) {
        NativeCaller.PPPPPTZControl(did, cmd * 2 + 30);
    }

    public void runPrefab(int cmd) {
        NativeCaller.PPPPPTZControl(did, cmd * 2 + 31);
    }

    /**
     * Sends only the start code, with no stop, so DIRECTION_LEFT sends 4.
     */
    public void move(int direction) {
        int op = getMoveCommand(direction);
        if (op < 0) return;

        NativeCaller.PPPPPTZControl(did, op);
    }

    /**
     * Maps the DIRECTION_* constants to PTZ codes 0, 2, 4 and 6; stopMove sends the code after.
     * Any other value gives -1, and callers then send nothing.
     */
    private int getMoveCommand(int direction) {
        switch (direction) {
            case DIRECTION_UP:
                return 0;
            case DIRECTION_DOWN:
                return 2;
            case DIRECTION_LEFT:
                return 4;
            case DIRECTION_RIGHT:
                return 6;
            default:
                return -1;
        }
    }

    public void startMove(int direction) {
        int op = getMoveCommand(direction);
        if (op < 0) return;

        NativeCaller.PPPPPTZControl(did, op);
    }

    public void stopMove(int direction) {
        int op = getMoveCommand(direction);
        if (op < 0) return;

        // For DIRECTION_RIGHT this sends 7.
        NativeCaller.PPPPPTZControl(did, op + 1);
    }

    /**
     * Keeps result unanswered until onMessage reports status 2 or a failure code. isStarted is set
     * right after the native call, so stop can close a connection that is still being made.
     */
    public void start(MethodChannel.Result result) {
        this.connectResult = result;

        NativeCaller.StartPPPPExt(did, user, pass, 1, "", Utils.getPPPPString(did), 0);
        isStarted = true;
    }

    public void stop() {
        stopPlay();

        if (isStarted) {
            NativeCaller.StopPPPP(did);
            isStarted = false;
        }
    }

    /**
     * Closes any live or playback stream first, so only one stream feeds the frame pool.
     */
    public void startLive() {
        stopPlay();

        NativeCaller.StartPPPPLivestream(did, 10, 1);
        isLiveStreamPlaying = true;
    }

    public void startPlayback(Map<String, Object> params) {
        String filename = (String) params.get("filename");
        int offset = (int) params.get("offset");
        int length = (int) params.get("size");

        // Reset so the first progress frame of this playback is reported at once.
        lastNotifyTime = 0;

        // The map must hold filename, offset and size; getView must be non-null here.
        NativeCaller.StartPlayBack(did, filename, offset, length, getView().getContext().getCacheDir().getPath(), Build.VERSION.SDK_INT, 1);
        isPlayBackPlaying = true;
    }

    /**
     * Clearing the received flags means the next stream sends its first-frame event again.
     */
    public void stopPlay() {
        Log.d(TAG, "stopPlay");
        if (isLiveStreamPlaying) {
            NativeCaller.StopPPPPLivestream(did);
            isLiveStreamPlaying = false;
            isLiveReceived = false;
        }

        if (isPlayBackPlaying) {
            NativeCaller.StopPlayBack(did);
            isPlayBackPlaying = false;
            isPlaybackReceived = false;
        }
    }

    /**
     * Only records the request. The next live or playback frame completes it in
     * takeScreenshotIfNeeded.
     */
    public synchronized void takeScreenshot(MethodChannel.Result result) {
        this.screenshotResult = result;
        isTakingScreenshot = true;
    }

    private void takeScreenshotIfNeeded(byte[] yuv, int width, int height) {
        if (isTakingScreenshot) {
            MethodChannel.Result screenshotResult;
            // Taken with the flag, so a request made once the flag is cleared waits for the next
            // frame.
            synchronized (this) {
                isTakingScreenshot = false;
                screenshotResult = this.screenshotResult;
                this.screenshotResult = null;
            }
            // RGB565 uses 2 bytes per pixel, so a 640x480 frame needs 614,400 bytes.
            byte[] buffer = new byte[width * height * 2];
            NativeCaller.YUV4202RGB565(yuv, buffer, width, height);

            ByteBuffer buf = ByteBuffer.wrap(buffer);
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bmp.copyPixelsFromBuffer(buf);

            if (screenshotResult != null) {
                // The bitmap is built before the post. The JPEG write and the reply run on the
                // main thread, in a file named by the current time in ms.
                mainHandler.post(() -> {
                    File pictureFile = new File(getView().getContext().getCacheDir(), System.currentTimeMillis() + ".jpg");

                    try {
                        FileOutputStream fos = new FileOutputStream(pictureFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                        fos.close();
                        screenshotResult.success(pictureFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a write failure Dart receives error code "1" instead of a path.
                        screenshotResult.error("1", "保存失败", null);
                    }
                });
            }
        }
    }

    /**
     * Starts a fresh list and asks the device. CallBack_RecordFileSearchResult answers once the
     * final batch arrives.
     */
    private void getRecords(MethodChannel.Result result) {
        this.recordResult = result;
        records = new JSONArray();
        NativeCaller.PPPPGetSDCardRecordFileList(did, 0, 1);
    }

    private void notifyPlaybackProgressIfNeeded(float process, int timestamp) {
        long now = System.currentTimeMillis();
        // At most one post per 200 ms: with lastNotifyTime at 0 the first frame posts, and a frame
        // 150 ms after it posts nothing. The gap must be strictly greater than 200.
        if (now - lastNotifyTime > 200) {
            mainHandler.post(() -> {
                HashMap<String, Object> hashMap = new HashMap<>();
                // Progress is sent as a double under "position", with the frame time under
                // "timestamp".
                hashMap.put("position", (double) process);
                hashMap.put("timestamp", timestamp);
                methodChannel.invokeMethod("onPlaybackProgress", hashMap);
            });
            lastNotifyTime = now;
        }
    }

    @Override
    public void onMessage(String did, int type, int param) {
        if (!did.equals(this.did)) {
            return;
        }

        // Only type 0 messages are handled. Param 2 answers start with 0, the listed codes answer
        // with an error, and other params are ignored.
        if (type != 0) return;

        switch (param) {
            case 2:
                if (connectResult != null) {
                    // Taken here, so a second status message finds no result to answer.
                    MethodChannel.Result connectResult = this.connectResult;
                    this.connectResult = null;
                    mainHandler.post(() -> connectResult.success(0));
                }
                break;
            case -1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (connectResult != null) {
                    MethodChannel.Result connectResult = this.connectResult;
                    this.connectResult = null;
                    mainHandler.post(() -> {
                        // Stop runs on the main thread before the error is returned, and each
                        // result is answered once.
                        stop();
                        // The error code is the status number as text, so param 5 gives "5".
                        connectResult.error("" + param, "连接失败", null);
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void VideoData(String did, byte[] videobuf, int h264Data, int len, int frameNo, int width,
                          int time, short height, int timeStamp, int frameCount, int frameFlag) {
        if (!did.equals(this.did)) {
            return;
        }

        // Each live frame is checked for a pending screenshot before it is pushed. It is pushed
        // only while a view's frame pool exists.
        takeScreenshotIfNeeded(videobuf, width, height);
        if (framePool != null) {
            framePool.pushBytes(videobuf, len, width, height);
        }

        // Only the first frame after a stream starts sends onLiveReceived.
        if (!isLiveReceived) {
            mainHandler.post(() -> methodChannel.invokeMethod("onLiveReceived", null));
            isLiveReceived = true;
        }
    }

    @Override
    public void onPlaybackData(String did, byte[] buf, int type, int len, int width, int height, int time,
                               int sec, int timeStamp, float process, float svrTimeStamp) {
        if (!did.equals(this.did)) {
            return;
        }
        // Frames whose type is not 1, or whose sec is 6, are dropped before any progress,
        // screenshot or render step.
        if (type != 1) return;
        if (sec == 6) return;

        notifyPlaybackProgressIfNeeded(process, time);
        takeScreenshotIfNeeded(buf, width, height);
        if (framePool != null) {
            framePool.pushBytes(buf, len, width, height);
        }

        if (!isPlaybackReceived) {
            mainHandler.post(() -> methodChannel.invokeMethod("onPlaybackReceived", null));
            isPlaybackReceived = true;
        }
    }

    @Override
    public void CallBackTransferMessage(String did, String chid, int type, int param1, int param2, int param3, int param4, int param5, int param6, int param7) {
        // Only logged; transfer messages change no state.
        Log.d(TAG, "CallBackTransferMessage cmd:" + type);
    }

    @Override
    public void CallBack_RecordFileSearchResult(String did, String fileName, int fileSize, int totalFile, int fileNum, int fileType, int port, int endFlag) {
        // Each callback adds one file. endFlag 1 marks the last callback of a query.
        if (did.equals(this.did)) {
            JSONObject data = new JSONObject();
            try {
                data.put("name", fileName);
                data.put("size", fileSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            records.put(data);

            if (endFlag == 1) {
                // The first query only fetches one entry; re-query with the full count if more exist
                if (records.length() < totalFile) {
                    // Cleared so the second query's results are not appended after the first's.
                    records = new JSONArray();
                    NativeCaller.PPPPGetSDCardRecordFileList(did, 0, totalFile);
                } else {
                    if (recordResult != null) {
                        // Taken here, so a getRecords made before the answer runs keeps its own.
                        MethodChannel.Result recordResult = this.recordResult;
                        // Serialized before records is cleared, so the posted reply carries the
                        // whole list as a JSON string.
                        String list = records.toString();
                        this.recordResult = null;
                        records = null;
                        mainHandler.post(() -> recordResult.success(list));
                    }
                }
            }
        }
    }
}
