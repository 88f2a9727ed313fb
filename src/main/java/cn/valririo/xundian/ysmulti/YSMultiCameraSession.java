/*
 * Owns the playback of one camera for one playerId: the device settings from setParams, at most
 * one EZPlayer, and the SurfaceView it draws on. Playback needs both a live request from startLive
 * and a created surface, and whichever comes second calls doStartPlayLocked. Player status
 * messages arrive on a main-looper Handler and are turned into cameraEvent maps sent through the
 * controller. The public methods and surface callbacks change state under the session's monitor.
 * The viewToken and surfaceToken counters let stale views and surface callbacks be told apart from
 * current ones.
 */
package cn.valririo.xundian.ysmulti;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;

import java.util.HashMap;
import java.util.Map;

class YSMultiCameraSession {

    private static final String TAG = "YS_MULTI_CAM";

    /**
     * These numbers are sent as the event's state field, so listeners receive the values
     * themselves.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_DISPOSED = 5;

    private final String playerId;
    private final YSMultiCameraController manager;

    private SurfaceView surfaceView;
    private EZPlayer player;

    private String deviceSerial;
    private String validateCode;
    private int channelNo = 0;
    private boolean surfaceCreated = false;
    private boolean isStarted = false;
    private boolean isLiveStreamPlaying = false;
    private boolean disposed = false;
    /**
     * surfaceToken invalidates surface callbacks, and viewToken invalidates view lookups and
     * disposals. Both are bumped whenever the current SurfaceView is replaced or dropped.
     */
    private int surfaceToken = 0;
    private int viewToken = 0;
    private int playState = STATE_IDLE;

    YSMultiCameraSession(@NonNull String playerId, @NonNull YSMultiCameraController manager) {
        this.playerId = playerId;
        this.manager = manager;
    }

    /**
     * Each call replaces any earlier SurfaceView: the old one is removed from its parent, and its
     * callbacks become stale because surfaceToken has moved on. Returns the new viewToken. For
     * example, a second view for the same player gets token 2, and disposing token 1 afterwards
     * does nothing.
     */
    synchronized int createView(@NonNull Context context, int id) {
        disposed = false;
        viewToken++;
        surfaceToken++;
        surfaceCreated = false;
        detachSurfaceView();

        SurfaceView sv = new SurfaceView(context);
        sv.setId(id);
        sv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // callbacks from a surface that has since been replaced or disposed are ignored
        final int callbackSurfaceToken = surfaceToken;
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                synchronized (YSMultiCameraSession.this) {
                    if (disposed || callbackSurfaceToken != surfaceToken) {
                        return;
                    }
                    surfaceCreated = true;
                    if (player != null) {
                        player.setSurfaceHold(holder);
                    }
                    // If a live stream was requested before the surface existed, playback starts
                    // here.
                    if (isLiveStreamPlaying) {
                        doStartPlayLocked();
                    }
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                synchronized (YSMultiCameraSession.this) {
                    if (disposed || callbackSurfaceToken != surfaceToken) {
                        return;
                    }
                    if (player != null) {
                        player.setSurfaceHold(holder);
                    }
                }
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                synchronized (YSMultiCameraSession.this) {
                    if (callbackSurfaceToken != surfaceToken) {
                        return;
                    }
                    // Clearing the holder stops the player drawing on a surface that is going
                    // away. With surfaceCreated false, a later startLive waits for the next
                    // surfaceCreated.
                    surfaceCreated = false;
                    if (player != null) {
                        player.setSurfaceHold(null);
                    }
                }
            }
        });

        surfaceView = sv;
        return viewToken;
    }

    synchronized View getView(int token) {
        // Returns null for a stale token, and the platform view then shows an empty FrameLayout
        // instead.
        return token == viewToken ? surfaceView : null;
    }

    /**
     * Only the holder of the current token can drop the view. The player keeps running without a
     * surface, and isLiveStreamPlaying stays set, so a new view's surfaceCreated restarts
     * playback.
     */
    synchronized void disposeView(int token) {
        if (token != viewToken) {
            return;
        }
        viewToken++;
        surfaceToken++;
        surfaceCreated = false;
        if (player != null) {
            player.setSurfaceHold(null);
        }
        detachSurfaceView();
    }

    /**
     * Stops any current playback before swapping the device settings and resets the state to idle.
     * Nothing plays again until startLive is called. A missing or unparsable channelNo becomes 0.
     */
    synchronized void setParams(@NonNull Map<String, Object> args) {
        stopPlay();
        deviceSerial = YSMultiCameraController.stringValue(args.get("deviceSerial"));
        validateCode = YSMultiCameraController.stringValue(args.get("validateCode"));
        channelNo = YSMultiCameraController.intValue(args.get("channelNo"), 0);
        playState = STATE_IDLE;
        disposed = false;
        isStarted = false;
    }

    /**
     * Only marks the session as started; no playback begins here.
     */
    synchronized void start() {
        if (disposed) {
            disposed = false;
        }
        isStarted = true;
    }

    synchronized void stop() {
        stopPlay();
        isStarted = false;
        playState = STATE_STOPPED;
    }

    /**
     * Emits playPreparing, then plays at once if a surface exists. Otherwise surfaceCreated starts
     * playback later.
     */
    synchronized void startLive() {
        if (disposed) {
            disposed = false;
        }
        stopPlay();
        isLiveStreamPlaying = true;
        playState = STATE_PREPARING;
        emitEvent("playPreparing", 0);
        if (surfaceCreated && surfaceView != null) {
            doStartPlayLocked();
        }
    }

    /**
     * Queued handler messages are removed first, so a late result from the old player is not
     * reported. playStop is emitted only if a stream was requested or a player existed, so calling
     * this on an idle session sends nothing.
     */
    synchronized void stopPlay() {
        handler.removeCallbacksAndMessages(null);
        boolean wasActive = isLiveStreamPlaying || player != null;
        isLiveStreamPlaying = false;
        // Keeps surfaceCreated only while the session still has a SurfaceView.
        surfaceCreated = surfaceView != null && surfaceView.getHolder() != null && surfaceCreated;
        if (player != null) {
            // Stop and release are tried separately, so a failing stop still releases the player.
            try {
                player.setSurfaceHold(null);
                player.stopRealPlay();
            } catch (Throwable e) {
                Log.w(TAG, "stopRealPlay failed playerId=" + playerId, e);
            }
            try {
                player.release();
            } catch (Throwable e) {
                Log.w(TAG, "release failed playerId=" + playerId, e);
            }
            player = null;
        }
        if (wasActive && playState != STATE_DISPOSED) {
            playState = STATE_STOPPED;
            emitEvent("playStop", 0);
        }
    }

    /**
     * Has no effect while no player exists. The success handler opens the sound itself once
     * playback begins.
     */
    synchronized void toggleSound(boolean open) {
        if (player == null) {
            return;
        }
        if (open) {
            player.openSound();
        } else {
            player.closeSound();
        }
    }

    /**
     * Runs once. It stops playback and invalidates both tokens, so any remaining view or surface
     * callback is ignored. It then detaches the view, emits dispose, and asks the controller to
     * drop its map entry.
     */
    synchronized void dispose() {
        if (disposed) {
            return;
        }
        stopPlay();
        disposed = true;
        playState = STATE_DISPOSED;
        surfaceToken++;
        viewToken++;
        detachSurfaceView();
        emitEvent("dispose", 0);
        manager.onSessionDisposed(playerId, this);
    }

    /**
     * The caller must hold the session lock. Fails with playFail -1 when the device serial is
     * missing, channelNo is not positive, or no SurfaceView exists. For example, setParams without
     * channelNo leaves 0, so startLive ends here once a surface exists.
     */
    private void doStartPlayLocked() {
        if (disposed || deviceSerial == null || deviceSerial.isEmpty() || channelNo <= 0 || surfaceView == null) {
            playState = STATE_FAILED;
            emitEvent("playFail", -1);
            return;
        }
        if (player != null) {
            // The old player's queued messages go with it, as in stopPlay.
            handler.removeCallbacksAndMessages(null);
            try {
                player.setSurfaceHold(null);
                player.stopRealPlay();
                player.release();
            } catch (Throwable e) {
                Log.w(TAG, "release old player failed playerId=" + playerId, e);
            }
            player = null;
        }
        // The player is given the surface, the main-looper handler and any verify code before
        // startRealPlay, so its results reach handleMessage.
        player = EZOpenSDK.getInstance().createPlayer(deviceSerial, channelNo);
        player.setSurfaceHold(surfaceView.getHolder());
        player.setHandler(handler);
        if (validateCode != null && validateCode.length() > 0) {
            player.setPlayVerifyCode(validateCode);
        }
        player.setSpeakerphoneOn(true);
        playState = STATE_PREPARING;
        emitEvent("playAttempt", 0);
        player.startRealPlay();
    }

    private void detachSurfaceView() {
        if (surfaceView == null) {
            return;
        }
        ViewParent parent = surfaceView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(surfaceView);
        }
        surfaceView = null;
    }

    /**
     * Each event carries the current playState, so callers set the state before emitting.
     */
    private void emitEvent(@NonNull String phase, int errorCode) {
        Map<String, Object> event = new HashMap<>();
        event.put("playerId", playerId);
        event.put("phase", phase);
        event.put("errorCode", errorCode);
        event.put("deviceSerial", deviceSerial);
        event.put("channelNo", channelNo);
        event.put("state", playState);
        manager.emitCameraEvent(event);
    }

    /**
     * Runs on the main looper and drops every message once the session is disposed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (disposed) {
                return;
            }
            Log.d(TAG, "playerId=" + playerId + " message=" + msg.what + " error=" + msg.arg1);
            switch (msg.what) {
                case 102: // real play succeeded
                    playState = STATE_PLAYING;
                    emitEvent("playSuccess", 0);
                    if (player != null) {
                        player.openSound();
                    }
                    break;
                case 134: // video size changed
                    // A size change that arrives before the session is playing is reported as
                    // playSuccess, so listeners see success even when it comes before 102. Later
                    // size changes become videoSizeChanged.
                    if (playState != STATE_PLAYING) {
                        playState = STATE_PLAYING;
                        emitEvent("playSuccess", 0);
                    } else {
                        emitEvent("videoSizeChanged", 0);
                    }
                    break;
                case 103: // real play failed
                    playState = STATE_FAILED;
                    emitEvent("playFail", msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };
}
