/*
 * Drives one camera player for a Flutter client. A single shared instance takes method-channel
 * calls, keeps the device and session parameters from setParams, and owns both the SurfaceView and
 * the SDK player that draws into it. startLive and startPlayback only set a mode, and real play
 * begins in doStartPlay once a surface exists, so the start calls and createView's surface
 * callbacks meet at that method. Player messages arrive on mHandler, where a live-play failure
 * goes through a rule table that either schedules a delayed retry with another stream preference
 * or reports playFail. Tokens raised on each createView and disposeView make callbacks from older
 * views, and stale getView or disposeView calls, do nothing.
 */
package cn.valririo.xundian.ys;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import cn.valririo.xundian.MainApplication;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera controller with error-driven retry and a playback state machine.
 * 
 * Playback state machine:
 * idle -> preparing -> playing
 *         -> retrying -> playing
 *         -> failed -> playFail
 * 
 * Error code classification (10004/26106/396106) drives the retry strategy.
 */
public class YSCameraController {
    /**
     * Direction codes taken by startMove and stopMove. getMoveCommand maps each one to a
     * pan-tilt-zoom command, and values 4 to 7 or any other value map to nothing.
     */
    public static final int DIRECTION_UP = 0;
    public static final int DIRECTION_DOWN = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;
    public static final int DIRECTION_ZOOM_IN = 8;
    public static final int DIRECTION_ZOOM_OUT = 9;

    private static final String TAG = "YS_CAM";
    
    // ==================== Playback State Machine Constants ====================
    private static final int STATE_IDLE = 0;
    /**
     * With STATE_IDLE, these are the stages kept in playState: preparing on a first live attempt,
     * retrying while a retry waits or runs, playing after a success message, and failed when no
     * rule allows another try.
     */
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_RETRYING = 3;
    private static final int STATE_FAILED = 4;
    private static final int STATE_STOPPED = 5;
    
    // ==================== Error Code Categories ====================
    private enum ErrorCategory {
        /**
         * classifyError gives the category of a code's rule, or UNKNOWN when the code has no rule,
         * and the name is sent as errorCategory in cameraEvent maps.
         */
        NETWORK,
        DEVICE,
        PERMISSION,
        STREAM,
        UNKNOWN
    }
    
    // ==================== Strategy Actions ====================
    private enum RetryAction {
        /**
         * The action name is reported as strategyAction. FAIL is also the value restored on
         * setParams and on each first attempt.
         */
        FAIL,                         // Fail directly
        RETRY_SAME_STREAM,            // Retry with same stream
        SWITCH_STREAM_THEN_RETRY,     // Switch stream then retry
        SWITCH_TO_MAIN_STREAM_THEN_RETRY  // Force high stream then retry
    }
    
    // ==================== Error Rules ====================
    private static final class RetryRule {
        /**
         * maxRetryCount is read only for the main-stream action, where it bounds the same-stream
         * retries after the switch. retryDelayMs is the wait before doStartPlay, and
         * targetStreamType, when not null, is the stream type chosen at the switch.
         */
        final ErrorCategory category;
        final RetryAction action;
        final int maxRetryCount;
        final int retryDelayMs;
        final Integer targetStreamType;
        
        RetryRule(ErrorCategory category, RetryAction action, int maxRetryCount, 
                 int retryDelayMs, Integer targetStreamType) {
            this.category = category;
            this.action = action;
            this.maxRetryCount = maxRetryCount;
            this.retryDelayMs = retryDelayMs;
            this.targetStreamType = targetStreamType;
        }
    }
    
    // ==================== Error Rule Table ====================
    private static final Map<Integer, RetryRule> RETRY_RULES = new HashMap<>();
    
    // ==================== Singleton ====================
    private static YSCameraController instance;
    private static boolean initialized = false;
    
    // ==================== Playback State Management ====================
    private String sessionId;
    /**
     * Connection parameters taken from the setParams map. deviceSerial and channelNo address every
     * SDK call, and validateCode is given to each new player.
     */
    private String deviceSerial;
    private int channelNo;
    private String appKey;
    private String token;
    private String validateCode;
    
    /**
     * attemptIndex counts live doStartPlay calls since the last setParams, so 1 is the first
     * attempt and higher values are retries. currentStreamType stays -1 until a success reads it
     * from the player or a retry picks a type.
     */
    private int attemptIndex = 0;
    private int currentStreamType = -1;
    private int playState = STATE_IDLE;
    private int lastErrorCode = 0;
    
    /**
     * Per-session retry bookkeeping, cleared only in setParams: one switched retry for 10004, and
     * for 26106 or 396106 one switch to the target stream followed by a bounded count of
     * same-stream retries. A second startLive in the same session starts with these values as they
     * were left.
     */
    private boolean hasTriedHdFor26106 = false;
    private int hdRetryCountAfterSwitch = 0;
    private boolean hasRetriedFor10004 = false;
    
    /**
     * Name of the last RetryAction applied, sent with every structured event as strategyAction.
     */
    private String lastStrategyAction = RetryAction.FAIL.name();
    
    // ==================== Player and View State ====================
    private EZPlayer player;
    private EZDeviceRecordFile playbackFile;
    private boolean isStarted = false;
    private boolean isLiveStreamPlaying = false;
    private boolean isPlayBackPlaying = false;
    private boolean surfaceCreated = false;
    private SurfaceView surfaceView;
    private MethodChannel methodChannel;
    /**
     * activeSurfaceToken is captured by each surface callback. activePlatformViewToken is returned
     * by createView and checked by getView and disposeView. Both rise on every create and dispose,
     * so a token held by an older view no longer matches.
     */
    private int activeSurfaceToken = 0;
    private int activePlatformViewToken = 0;
    /**
     * Posts background results back to the main looper, where MethodChannel results are answered.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared formatter for the main-thread parsing in seekPlayback and startPlayback. getRecords
     * builds its own copy on the background thread.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Built without a looper argument, so it binds to the looper of the thread that first creates
     * the singleton. doStartPlay gives it to each new player, and it turns the player's numeric
     * message codes into channel notifications and retry decisions.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "play description what = " + msg.what);
            switch (msg.what) {
                // ========== Success Messages ==========
                case 102:
                case 134:
                    if (player != null) {
                        try {
                            // The stream type actually fetched is recorded so that a later 10004
                            // retry can pick the other one. An error from the getter leaves the
                            // old value.
                            currentStreamType = player.getStreamFetchType();
                        } catch (Throwable t) {}
                    }
                    playState = STATE_PLAYING;
                    // Success is sent twice, as a structured cameraEvent with the session
                    // statistics and as a plain playSuccess call.
                    sendStructuredEvent("playSuccess", null);
                    notifyMethodChannel("playSuccess");
                    if (player != null) {
                        player.openSound();
                    }
                    break;
                case 113:
                    notifyMethodChannel("talkSuccess");
                    break;
                // Playback success reopens sound but leaves playState and the structured events
                // untouched, since only live play is tracked that way.
                case 205:
                    notifyMethodChannel("playbackSuccess");
                    if (player != null) {
                        player.openSound();
                    }
                    break;
                    
                // ========== Failure Messages with Error Code ==========
                case 103:
                    // arg1 carries the error code, and it is stored before the retry rules decide
                    // what happens next.
                    lastErrorCode = msg.arg1;
                    handleRealPlayFail(lastErrorCode);
                    break;
                // Talk and playback failures go straight to Flutter with no retry.
                case 114:
                    notifyMethodChannel("talkFail");
                    break;
                case 206:
                    notifyMethodChannel("playbackFail");
                    break;
                    
                // ========== Stop/Finish Messages ==========
                case 115:
                    notifyMethodChannel("talkStop");
                    break;
                case 201:
                    notifyMethodChannel("playbackFinish");
                    break;
                case 221:
                    notifyMethodChannel("playbackStop");
                    break;
            }
        }
    };
    
    // ==================== Initialization ====================
    static {
        // Strategy for error 10004: retry once with switched stream
        RETRY_RULES.put(10004, new RetryRule(ErrorCategory.STREAM, 
            RetryAction.SWITCH_STREAM_THEN_RETRY, 1, 800, null));
        
        // Strategy for error 26106: switch to main stream, up to 3 retries in total
        RETRY_RULES.put(26106, new RetryRule(ErrorCategory.STREAM,
            RetryAction.SWITCH_TO_MAIN_STREAM_THEN_RETRY, 3, 800, 1));
        
        // Strategy for error 396106: same as 26106
        RETRY_RULES.put(396106, new RetryRule(ErrorCategory.STREAM,
            RetryAction.SWITCH_TO_MAIN_STREAM_THEN_RETRY, 3, 800, 1));
    }
    
    private YSCameraController() {
        if (!initialized) {
            initialized = true;
        }
    }
    
    /**
     * Creation is guarded by the class lock, so concurrent first calls end up with one instance.
     */
    public static YSCameraController getInstance() {
        synchronized (YSCameraController.class) {
            if (instance == null) {
                instance = new YSCameraController();
            }
        }
        return instance;
    }
    
    // ==================== Playback State Machine Core Methods ====================
    
    /**
     * Notify Flutter with simple string status
     */
    private void notifyMethodChannel(String status) {
        // Notifications raised before setup are dropped.
        if (methodChannel != null) {
            methodChannel.invokeMethod(status, null);
        }
    }
    
    /**
     * Handle real play failure with error code classification
     */
    private void handleRealPlayFail(int errorCode) {
        // For 26106 with maxRetryCount 3, the first failure switches to stream 1 and sets the
        // counter to 0. The second and third failures raise it to 1 and then 2 and retry the same
        // stream. The fourth finds 2 not below 3 - 1 and falls through to playFail, so at most
        // three retries follow the first attempt.
        RetryRule rule = RETRY_RULES.get(errorCode);
        
        if (rule != null) {
            // Branch 1: 10004 - retry once and switch stream
            if (rule.action == RetryAction.SWITCH_STREAM_THEN_RETRY && !hasRetriedFor10004) {
                // Set before scheduling, so a second 10004 in the same session falls through to
                // playFail.
                hasRetriedFor10004 = true;
                // Picks the stream not in use: from -1 or 1 it goes to 2, and from 2 it goes to 1.
                int newStreamType = (currentStreamType != 2) ? 2 : 1;
                currentStreamType = newStreamType;
                scheduleRetry(rule, errorCode, newStreamType);
                return;
            }
            
            // Branch 2: 26106/396106 - switch to HD first, then keep retrying on the same stream
            if (rule.action == RetryAction.SWITCH_TO_MAIN_STREAM_THEN_RETRY) {
                if (!hasTriedHdFor26106) {
                    // First failure: switch to HD
                    hasTriedHdFor26106 = true;
                    hdRetryCountAfterSwitch = 0;
                    // The listed rules all give 1 here. A rule with no target would also use 1.
                    int streamType = rule.targetStreamType != null ? rule.targetStreamType : 1;
                    currentStreamType = streamType;
                    scheduleRetry(rule, errorCode, streamType);
                    return;
                } else if (hdRetryCountAfterSwitch < rule.maxRetryCount - 1) {
                    // Has switched to HD but still failing, continue retrying
                    hdRetryCountAfterSwitch++;
                    // A new rule marks the event action as RETRY_SAME_STREAM and stretches the
                    // delay to 1000 ms, and the current stream type is applied again before the
                    // restart.
                    scheduleRetry(new RetryRule(rule.category, RetryAction.RETRY_SAME_STREAM, 
                        rule.maxRetryCount, 1000, currentStreamType), errorCode, currentStreamType);
                    return;
                }
            }
        }
        
        // Branch 3: Other errors or retries exhausted - fail directly
        lastStrategyAction = RetryAction.FAIL.name();
        // Reached for codes with no rule, for a repeated 10004, and after the same-stream retries
        // run out.
        playState = STATE_FAILED;
        sendStructuredEvent("playFail", errorCode);
        notifyMethodChannel("playFail");
    }
    
    /**
     * Schedule play retry
     */
    private void scheduleRetry(RetryRule rule, int errorCode, int streamType) {
        // The playRetrying event goes out before the wait and still carries the failed attempt's
        // index. doStartPlay raises attemptIndex when the retry actually runs.
        playState = STATE_RETRYING;
        lastStrategyAction = rule.action.name();
        
        sendStructuredEvent("playRetrying", errorCode);
        
        // The video-level call runs off the main thread, and the restart is posted back to the
        // main looper only after it returns, so the delay counts from the end of that call.
        Needle.onBackgroundThread().execute(() -> {
            applyStreamPreference(streamType);
            
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Checked when the delay fires, not when the retry is scheduled. A stopPlay or
                // setParams in between clears isLiveStreamPlaying, a disposeView surfaceCreated,
                // and that cancels the retry.
                if (isLiveStreamPlaying && surfaceCreated) {
                    doStartPlay();
                }
            }, rule.retryDelayMs);
        });
    }
    
    /**
     * Apply stream type preference
     */
    private void applyStreamPreference(int streamType) {
        try {
            // Stream type 1 sets video level 2 and type 2 sets level 0, and any other type changes
            // nothing. SDK errors are swallowed, so the retry goes ahead with whatever level the
            // device keeps.
            if (streamType == 1) {
                EZOpenSDK.getInstance().setVideoLevel(deviceSerial, channelNo, 2);
            } else if (streamType == 2) {
                EZOpenSDK.getInstance().setVideoLevel(deviceSerial, channelNo, 0);
            }
        } catch (BaseException e) {}
    }
    
    /**
     * Send structured event with statistics fields
     */
    private void sendStructuredEvent(String phase, Integer errorCode) {
        // Without a channel no event map is built.
        if (methodChannel == null) return;
        
        Map<String, Object> event = new HashMap<>();
        if (errorCode != null) {
            // Only the playRetrying and playFail phases pass a code. playPreparing, playAttempt
            // and playSuccess events have no errorCode or errorCategory keys.
            event.put("errorCode", errorCode);
            event.put("errorCategory", classifyError(errorCode).name());
        }
        event.put("sessionId", sessionId);
        event.put("deviceSerial", deviceSerial);
        event.put("channelNo", channelNo);
        event.put("phase", phase);
        event.put("attemptIndex", attemptIndex);
        event.put("streamType", currentStreamType);
        event.put("strategyAction", lastStrategyAction);
        
        methodChannel.invokeMethod("cameraEvent", event);
    }
    
    private ErrorCategory classifyError(int errorCode) {
        RetryRule rule = RETRY_RULES.get(errorCode);
        return rule != null ? rule.category : ErrorCategory.UNKNOWN;
    }
    
    /**
     * Replaces any earlier channel handler. Every case answers 0 at once except switchQuality,
     * takeScreenshot, startRecord, stopRecord, seekPlayback and getRecords, which answer from
     * their own code, some only after background work.
     */
    public void setup(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
        methodChannel.setMethodCallHandler((call, result) -> {
            Log.d(TAG, "call " + call.method);
            switch (call.method) {
                case "setParams":
                    // setParams expects string values, channelNo included, which it parses to an
                    // int.
                    setParams((Map<String, String>) call.arguments);
                    result.success(0);
                    break;
                case "start":
                    start();
                    result.success(0);
                    break;
                case "startLive":
                    startLive();
                    result.success(0);
                    break;
                case "startPlayback":
                    startPlayback((Map<String, Object>) call.arguments);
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
                case "stopPlay":
                    stopPlay();
                    result.success(0);
                    break;
                case "stop":
                    stop();
                    result.success(0);
                    break;
                case "startTalk":
                    startTalk();
                    result.success(0);
                    break;
                case "stopTalk":
                    stopTalk();
                    result.success(0);
                    break;
                case "switchQuality":
                    switchQuality(result, (Integer) call.arguments);
                    break;
                case "switchSpeed":
                    switchSpeed((Integer) call.arguments);
                    result.success(0);
                    break;
                case "takeScreenshot":
                    takeScreenshot(result);
                    break;
                case "startRecord":
                    startRecord(result, (String) call.arguments);
                    break;
                case "stopRecord":
                    stopRecord(result);
                    break;
                case "toggleSound":
                    toggleSound((Boolean) call.arguments);
                    result.success(0);
                    break;
                case "pausePlayback":
                    pausePlayback((Boolean) call.arguments);
                    result.success(0);
                    break;
                case "seekPlayback":
                    seekPlayback(result, (String) call.arguments);
                    break;
                case "getRecords":
                    getRecords(result, (String) call.arguments);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
    
    /**
     * The day string uses the full date-time pattern. For an input at midnight of day D, the
     * search runs from D 00:00:00 to 23:59:59 of D plus one, because the stop time first moves a
     * day forward and then sets the clock fields.
     */
    private void getRecords(MethodChannel.Result result, String day) {
        System.out.println("getRecords:" + deviceSerial + " " + channelNo + " " + day);
        Needle.onBackgroundThread().execute(() -> {
            // Its own formatter, as SimpleDateFormat is not safe to share with the main thread.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = dateFormat.parse(day);
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(date);
                Calendar stopCalendar = Calendar.getInstance();
                stopCalendar.setTime(date);
                stopCalendar.add(Calendar.DATE, 1);
                stopCalendar.set(Calendar.HOUR_OF_DAY, 23);
                stopCalendar.set(Calendar.MINUTE, 59);
                stopCalendar.set(Calendar.SECOND, 59);
                List<EZDeviceRecordFile> files = EZOpenSDK.getInstance().searchRecordFileFromDevice(
                        deviceSerial, channelNo, startCalendar, stopCalendar);
                System.out.println("files:" + files);
                JSONArray jsonArray = new JSONArray();
                for (EZDeviceRecordFile file : files) {
                    System.out.println("json " + file.getStartTime());
                    JSONObject jsonObject = new JSONObject();
                    // Each record's start and stop are moved forward eight hours before
                    // formatting. The add changes the Calendar objects returned by the search
                    // itself.
                    file.getStartTime().add(Calendar.HOUR, 8);
                    file.getStopTime().add(Calendar.HOUR, 8);

                    // A JSON error is printed and the partly filled entry is still added to the
                    // array.
                    try {
                        jsonObject.put("startTime", dateFormat.format(file.getStartTime().getTime()));
                        jsonObject.put("stopTime", dateFormat.format(file.getStopTime().getTime()));
                        jsonObject.put("cameraType", file.getCameraType());
                        jsonObject.put("type", file.getType());
                        jsonObject.put("seq", file.getSeq());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    jsonArray.put(jsonObject);
                }
                // The array goes back as a JSON string, answered on the main thread.
                mainHandler.post(() -> {
                    System.out.println("json " + jsonArray);
                    result.success(jsonArray.toString());
                });
            } catch (ParseException | BaseException e) {
                // A parse or SDK failure answers error code 1 on the main thread.
                mainHandler.post(() -> result.error("1", "获取录像失败", null));
            }
        });
    }
    
    private void seekPlayback(MethodChannel.Result result, String time) {
        // With no player the seek is skipped but still answered as success.
        if (player == null) {
            result.success(0);
            return;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // The time must match the shared pattern, or a parse failure answers error code 1.
            calendar.setTime(dateFormat.parse(time));
            player.seekPlayback(calendar);
            result.success(0);
        } catch (ParseException e) {
            result.error("1", "跳转失败", null);
        }
    }
    
    private void toggleSound(Boolean on) {
        if (player == null) {
            return;
        }
        if (on) {
            player.openSound();
        } else {
            player.closeSound();
        }
    }
    
    /**
     * Answers success only when the player reports that local recording stopped. A missing player
     * answers the same error as a failed stop.
     */
    private void stopRecord(MethodChannel.Result result) {
        if (player == null) {
            result.error("1", "录像失败", null);
            return;
        }
        System.out.println("stopLocalRecord");
        if (player.stopLocalRecord()) {
            result.success(0);
        } else {
            result.error("1", "录像失败", null);
        }
    }
    
    private void startRecord(MethodChannel.Result result, String path) {
        if (player == null) {
            result.error("1", "录像失败", null);
            return;
        }
        System.out.println("startLocalRecordWithFile");
        // path is given to the player as the file to record into, and false from the player
        // answers an error.
        if (player.startLocalRecordWithFile(path)) {
            result.success(0);
        } else {
            result.error("1", "录像失败", null);
        }
    }
    
    private void switchSpeed(int speed) {
        if (player == null) {
            return;
        }
        // 0 maps to EZ_PLAYBACK_RATE_2_1, 1 to EZ_PLAYBACK_RATE_1, and 2, 3 and 4 to the _2, _4
        // and _8 rates. Any other value leaves rate null and changes nothing.
        EZConstants.EZPlaybackRate rate = null;
        if (speed == 0) {
            rate = EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1;
        } else if (speed == 1) {
            rate = EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1;
        } else if (speed == 2) {
            rate = EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2;
        } else if (speed == 3) {
            rate = EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4;
        } else if (speed == 4) {
            rate = EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8;
        }
        if (rate != null) {
            player.setPlaybackRate(rate);
        }
    }
    
    private void stopTalk() {
        if (player == null) {
            return;
        }
        // Sound is reopened after talk ends, undoing the closeSound in startTalk.
        player.stopVoiceTalk();
        player.openSound();
    }
    
    private void startTalk() {
        if (player == null) {
            return;
        }
        // Sound is closed before talk starts, and stopTalk reopens it.
        player.closeSound();
        player.startVoiceTalk();
    }
    
    private void pausePlayback(boolean on) {
        // Acts only in playback mode. true pauses and false resumes.
        if (isPlayBackPlaying) {
            if (player != null) {
                if (on) {
                    player.pausePlayback();
                } else {
                    player.resumePlayback();
                }
            }
        }
    }
    
    /**
     * Quality 1 maps to level 2, 0 to level 3, and anything else to level 0. It acts only during
     * live play with an existing player, and answers an error otherwise. The player is restarted
     * on the main thread only after the level change succeeds.
     */
    private void switchQuality(MethodChannel.Result result, int quality) {
        int level;
        if (quality == 1) {
            level = 2;
        } else if (quality == 0) {
            level = 3;
        } else {
            level = 0;
        }
        System.out.println("switchQuality" + level + isLiveStreamPlaying + player);
        if (isLiveStreamPlaying && player != null) {
            Needle.onBackgroundThread().execute(() -> {
                try {
                    System.out.println("setVideoLevel");
                    // The restart is posted only when setVideoLevel returns true. It reuses the
                    // current player instead of building one through doStartPlay, so attemptIndex
                    // and the structured events stay unchanged.
                    if (EZOpenSDK.getInstance().setVideoLevel(deviceSerial, channelNo, level)) {
                        mainHandler.post(() -> {
                            player.stopRealPlay();
                            player.startRealPlay();
                            result.success(0);
                        });
                    } else {
                        mainHandler.post(() -> result.error("1", "切换清晰度失败", null));
                    }
                } catch (BaseException e) {
                    mainHandler.post(() -> result.error("1", "切换清晰度失败", null));
                }
            });
        } else {
            result.error("1", "切换清晰度失败", null);
        }
    }
    
    /**
     * Every call raises both tokens and drops the previous SurfaceView, so callbacks on the old
     * view see a mismatched token and return early. surfaceCreated stays false until the new
     * surface reports in, and the returned token must be passed back to getView and disposeView.
     */
    public int createView(Context context, int viewId) {
        activePlatformViewToken++;
        activeSurfaceToken++;
        surfaceCreated = false;
        detachSurfaceView();
        surfaceView = new SurfaceView(context);
        // Captured after the increment, and each callback below compares it with the live field.
        final int token = activeSurfaceToken;
        surfaceView.setId(viewId);
        
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(lp);
        
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "surfaceCreated:" + hashCode() + " token=" + token + " active=" + activeSurfaceToken);
                if (token != activeSurfaceToken) {
                    Log.d(TAG, "ignore stale surfaceCreated token=" + token);
                    return;
                }
                Log.d(TAG, "surfaceCreated = true");
                // surfaceCreated is the flag that startLive, startPlayback and a waiting retry
                // check before starting.
                surfaceCreated = true;
                if (player != null) {
                    player.setSurfaceHold(surfaceHolder);
                }
                if (isLiveStreamPlaying || isPlayBackPlaying) {
                    // A play requested before the surface existed starts here, since startLive and
                    // startPlayback start at once only when a surface is already there.
                    doStartPlay();
                }
            }
            
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.d(TAG, "surfaceChanged:" + hashCode() + " token=" + token + " active=" + activeSurfaceToken);
                if (token != activeSurfaceToken) {
                    Log.d(TAG, "ignore stale surfaceChanged token=" + token);
                    return;
                }
                if (player != null) {
                    // A resized or recreated holder is handed to the current player so rendering
                    // follows it.
                    player.setSurfaceHold(surfaceHolder);
                }
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "surfaceDestroyed:" + hashCode() + " token=" + token + " active=" + activeSurfaceToken);
                if (token != activeSurfaceToken) {
                    Log.d(TAG, "ignore stale surfaceDestroyed token=" + token);
                    return;
                }
                // The flag is cleared inside the player check, so it changes here only while a
                // player exists.
                if (player != null) {
                    player.setSurfaceHold(null);
                    Log.d(TAG, "surfaceCreated = false");
                    surfaceCreated = false;
                }
            }
        });
        return activePlatformViewToken;
    }
    
    /**
     * After disposeView this returns null until the next createView.
     */
    public View getView() {
        Log.d(TAG, "getView surfaceView=" + surfaceView + " parent=" + (surfaceView == null ? "null" : surfaceView.getParent()));
        return surfaceView;
    }
    
    public View getView(int viewToken) {
        // A token from an older createView gets null, so a stale platform view does not take the
        // current SurfaceView.
        if (viewToken != activePlatformViewToken) {
            Log.d(TAG, "getView ignored for stale platformViewToken=" + viewToken + " active=" + activePlatformViewToken);
            return null;
        }
        return getView();
    }
    
    public void disposeView(int viewToken) {
        Log.d(TAG, "disposeView token=" + viewToken + " active=" + activePlatformViewToken);
        if (viewToken != activePlatformViewToken) {
            Log.d(TAG, "ignore stale disposeView token=" + viewToken);
            return;
        }
        // Raising both tokens makes the disposed view's surface callbacks, and any repeat dispose
        // with this token, do nothing. A retry waiting on surfaceCreated is also cancelled.
        activePlatformViewToken++;
        activeSurfaceToken++;
        // Clear current player surface before removing the old SurfaceView.
        if (player != null) {
            player.setSurfaceHold(null);
        }
        surfaceCreated = false;
        detachSurfaceView();
    }
    
    /**
     * Removes the view from its parent before dropping the reference, so createView can attach a
     * new one.
     */
    private void detachSurfaceView() {
        if (surfaceView == null) {
            return;
        }
        detachSurfaceViewFromParentIfNeeded();
        surfaceView = null;
    }
    
    private void detachSurfaceViewFromParentIfNeeded() {
        if (surfaceView == null) {
            return;
        }
        ViewParent parent = surfaceView.getParent();
        // Only a ViewGroup parent can remove it, and any other parent keeps it.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(surfaceView);
        }
    }
    
    /**
     * Each call releases the previous player and creates a new one, so a retry never reuses a
     * failed player. The mode flags choose between live and playback, and with neither set the new
     * player is configured but not started.
     */
    private void doStartPlay() {
        Log.d(TAG, "doStartPlay");
        if (player != null) {
            player.release();
        }
        player = EZOpenSDK.getInstance().createPlayer(deviceSerial, channelNo);
        // Without a view the new player stays created but is neither attached nor started.
        if (surfaceView == null) {
            return;
        }
        player.setSurfaceHold(surfaceView.getHolder());
        // mHandler must be set before starting so that success and failure messages reach the
        // retry logic.
        player.setHandler(mHandler);
        player.setPlayVerifyCode(validateCode);
        player.setSpeakerphoneOn(true);
        if (isLiveStreamPlaying) {
            Log.d(TAG, "startRealPlay");
            // attemptIndex rises only for live play. The first attempt is PREPARING and resets
            // strategyAction to FAIL, while later ones are RETRYING and keep the action set by
            // scheduleRetry.
            attemptIndex++;
            playState = (attemptIndex == 1) ? STATE_PREPARING : STATE_RETRYING;
            if (attemptIndex == 1) {
                lastStrategyAction = RetryAction.FAIL.name();
            }
            sendStructuredEvent("playAttempt", null);
            player.startRealPlay();
        } else if (isPlayBackPlaying) {
            Log.d(TAG, "startPlayback");
            // Plays the record file built by startPlayback with the bounds given there.
            player.startPlayback(playbackFile);
        }
    }
    
    public void setParams(Map<String, String> params) {
        // stop runs first, so the old player stops while the old parameters are still in place.
        stop();
        appKey = params.get("appKey");
        token = params.get("token");
        deviceSerial = params.get("deviceSerial");
        validateCode = params.get("validateCode");
        // channelNo must be present and numeric. If not, the call throws after the string fields
        // are replaced but before any SDK call.
        channelNo = Integer.parseInt(Objects.requireNonNull(params.get("channelNo")));
        
        // A new sessionId and cleared retry flags start each session, and only this method clears
        // them.
        sessionId = UUID.randomUUID().toString();
        attemptIndex = 0;
        currentStreamType = -1;
        playState = STATE_IDLE;
        hasTriedHdFor26106 = false;
        hdRetryCountAfterSwitch = 0;
        hasRetriedFor10004 = false;
        lastStrategyAction = RetryAction.FAIL.name();
        
        EZOpenSDK.setDebugStreamEnable(true);
        
        EZOpenSDK.enableDirectInner(true);
        
        EZOpenSDK.enableP2P(true);
        
        EZOpenSDK.enableVTDU(true);
        // A token starting with "tk." switches the SDK to that token mode and is set as the HTTP
        // token. Any other non-null token is set as the access token, and a null token sets
        // neither.
        boolean isTKToken = token != null && token.startsWith("tk.");
        EZOpenSDK.enableSDKWithTKToken(isTKToken);
        // initLib runs on every setParams call, after the mode flags above are set.
        EZOpenSDK.initLib(MainApplication.getApplication(), appKey);
        EZOpenSDK sdk = EZOpenSDK.getInstance();
        if (token != null) {
            if (isTKToken) {
                sdk.setHttpToken(token);
            } else {
                sdk.setAccessToken(token);
            }
        }
        // The modes are cleared again, so startLive or startPlayback must follow before anything
        // plays.
        isStarted = false;
        isLiveStreamPlaying = false;
        isPlayBackPlaying = false;
    }
    
    public void startMove(int direction) {
        EZConstants.EZPTZCommand ptzCmd = getMoveCommand(direction);
        if (ptzCmd == null) {
            return;
        }
        // The command is sent on a background thread with speed 1. SDK errors are swallowed, so
        // Flutter always gets 0.
        Needle.onBackgroundThread().execute(() -> {
            try {
                EZOpenSDK.getInstance().controlPTZ(deviceSerial, channelNo, ptzCmd, EZConstants.EZPTZAction.EZPTZActionSTART, 1);
            } catch (BaseException e) {
            }
        });
    }
    
    public void stopMove(int direction) {
        // Must get the same direction as startMove to stop the matching command.
        final EZConstants.EZPTZCommand ptzCmd = getMoveCommand(direction);
        if (ptzCmd == null) {
            return;
        }
        Needle.onBackgroundThread().execute(() -> {
            try {
                EZOpenSDK.getInstance().controlPTZ(deviceSerial, channelNo, ptzCmd, EZConstants.EZPTZAction.EZPTZActionSTOP, 1);
            } catch (BaseException e) {
            }
        });
    }
    
    private EZConstants.EZPTZCommand getMoveCommand(int direction) {
        switch (direction) {
            case DIRECTION_UP:
                return EZConstants.EZPTZCommand.EZPTZCommandUp;
            case DIRECTION_DOWN:
                return EZConstants.EZPTZCommand.EZPTZCommandDown;
            case DIRECTION_LEFT:
                return EZConstants.EZPTZCommand.EZPTZCommandLeft;
            case DIRECTION_RIGHT:
                return EZConstants.EZPTZCommand.EZPTZCommandRight;
            case DIRECTION_ZOOM_IN:
                return EZConstants.EZPTZCommand.EZPTZCommandZoomIn;
            case DIRECTION_ZOOM_OUT:
                return EZConstants.EZPTZCommand.EZPTZCommandZoomOut;
        }
        // Any other direction returns null and the caller sends nothing.
        return null;
    }
    
    public void start() {
        isStarted = true;
    }
    
    public void stop() {
        // Stops any play, and isStarted ends false in every case.
        stopPlay();
        if (isStarted) {
            isStarted = false;
        }
    }
    
    public void startLive() {
        // Any current play is stopped first, which also clears playback mode.
        stopPlay();
        isLiveStreamPlaying = true;
        playState = STATE_PREPARING;
        sendStructuredEvent("playPreparing", null);
        // Without a surface, the surfaceCreated callback starts play later.
        if (surfaceCreated && surfaceView != null) {
            doStartPlay();
        }
    }
    
    public void startPlayback(Map<String, Object> params) {
        Log.d(TAG, "startPlayback" + params);
        // Stopping first clears live mode, so doStartPlay takes the playback branch.
        stopPlay();
        try {
            playbackFile = new EZDeviceRecordFile();
            Calendar calendar = Calendar.getInstance();
            // startTime and stopTime use the shared pattern. A missing or bad value throws, a
            // parse error wrapped in RuntimeException, and playback mode is then not set.
            calendar.setTime(Objects.requireNonNull(dateFormat.parse((String) params.get("startTime"))));
            playbackFile.setStartTime(calendar);
            calendar = Calendar.getInstance();
            calendar.setTime(Objects.requireNonNull(dateFormat.parse((String) params.get("stopTime"))));
            playbackFile.setStopTime(calendar);
            isPlayBackPlaying = true;
            Log.d(TAG, "isPlayBackPlaying" + isPlayBackPlaying + surfaceCreated);
            // Unlike startLive this checks only surfaceCreated, and doStartPlay returns early if
            // the view is gone.
            if (surfaceCreated) {
                doStartPlay();
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void stopPlay() {
        Log.d(TAG, "stopPlay");
        if (isLiveStreamPlaying) {
            if (player != null) {
                Log.d(TAG, "stopRealPlay");
                // The surface is detached before each stop. The player itself is kept, and
                // doStartPlay releases it on the next start.
                player.setSurfaceHold(null);
                player.stopRealPlay();
            }
            isLiveStreamPlaying = false;
        }
        if (isPlayBackPlaying) {
            if (player != null) {
                Log.d(TAG, "stopPlayback");
                player.setSurfaceHold(null);
                player.stopPlayback();
            }
            isPlayBackPlaying = false;
        }
    }
    
    /**
     * The frame is captured on the calling thread. Writing happens on the main looper, where it is
     * saved as a JPEG at quality 80 in the view context's cache directory, named by the current
     * time in milliseconds, and its absolute path is answered.
     */
    public void takeScreenshot(MethodChannel.Result result) {
        Bitmap bitmap = null;
        if (player != null) {
            bitmap = player.capturePicture();
        }
        if (bitmap != null) {
            Bitmap bitmapCopy = bitmap;
            mainHandler.post(() -> {
                File file = new File(getView().getContext().getCacheDir(), System.currentTimeMillis() + ".jpg");
                FileOutputStream fileOutputStream;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    bitmapCopy.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    result.success(file.getAbsolutePath());
                } catch (IOException e) {
                    result.error("1", "保存失败", null);
                }
            });
        } else {
            // With no player, or a null capture, an error is answered at once.
            result.error("1", "截图失败", null);
        }
    }
    
}
