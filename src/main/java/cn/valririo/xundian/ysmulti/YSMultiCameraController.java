/*
 * Routes method-channel calls from Dart to per-player camera sessions and sends their events back
 * over the same channel. One process-wide instance holds the channel, a concurrent map from
 * playerId to YSMultiCameraSession, and the EZOpenSDK settings last applied. setup must be called
 * before any calls can arrive or any events can be sent. setParams configures the SDK and creates
 * the session, while start, startLive and platform views create the session on demand. Every
 * handler answers 0 on success, and argument problems are returned as ARGUMENT_ERROR results
 * rather than thrown.
 */
package cn.valririo.xundian.ysmulti;

import android.util.Log;

import androidx.annotation.NonNull;

import cn.valririo.xundian.MainApplication;

import com.videogo.openapi.EZOpenSDK;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class YSMultiCameraController {

    private static final String TAG = "YS_MULTI_CAM";
    private static final String CHANNEL_NAME = "cn.valririo.xundian/ys_camera_multi";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static YSMultiCameraController instance;

    /**
     * Null until setup runs, and emitCameraEvent drops events while it is null.
     */
    private MethodChannel methodChannel;
    /**
     * Sessions keyed by playerId. Entries are added only through getOrCreateSession and removed by
     * dispose or by a session reporting its own disposal.
     */
    private final Map<String, YSMultiCameraSession> sessions = new ConcurrentHashMap<>();
    /**
     * Guards the four SDK fields below, so concurrent setParams calls initialise the SDK and apply
     * the token as one step.
     */
    private final Object sdkLock = new Object();

    private boolean sdkInitialized = false;
    private String currentAppKey;
    private String currentToken;
    private boolean currentTkTokenEnabled = false;

    public static YSMultiCameraController getInstance() {
        synchronized (YSMultiCameraController.class) {
            if (instance == null) {
                instance = new YSMultiCameraController();
            }
            return instance;
        }
    }

    public void setup(@NonNull MethodChannel channel) {
        this.methodChannel = channel;
        channel.setMethodCallHandler(this::handleMethodCall);
    }

    public static String getChannelName() {
        return CHANNEL_NAME;
    }

    /**
     * Double-checked creation. The lock-free read serves the common case, and the second lookup
     * under the sessions lock stops two callers for the same playerId from each creating a session
     * and one overwriting the other.
     */
    YSMultiCameraSession getOrCreateSession(@NonNull String playerId) {
        YSMultiCameraSession existing = sessions.get(playerId);
        if (existing != null) {
            return existing;
        }
        synchronized (sessions) {
            existing = sessions.get(playerId);
            if (existing != null) {
                return existing;
            }
            YSMultiCameraSession session = new YSMultiCameraSession(playerId, this);
            sessions.put(playerId, session);
            return session;
        }
    }

    YSMultiCameraSession getSession(@NonNull String playerId) {
        return sessions.get(playerId);
    }

    /**
     * Ignored when the player has no session. The session itself also ignores a token that is no
     * longer its current view's.
     */
    void disposeView(@NonNull String playerId, int viewToken) {
        YSMultiCameraSession session = getSession(playerId);
        if (session != null) {
            session.disposeView(viewToken);
        }
    }

    /**
     * The two-argument remove deletes the entry only while it still maps to this session, so a
     * session already replaced under that playerId stays in the map.
     */
    void onSessionDisposed(@NonNull String playerId, @NonNull YSMultiCameraSession session) {
        sessions.remove(playerId, session);
    }

    void emitCameraEvent(@NonNull Map<String, Object> event) {
        // Reads the field once into a local, so the null check and the call use the same channel.
        MethodChannel channel = methodChannel;
        if (channel != null) {
            channel.invokeMethod("cameraEvent", event);
        }
    }

    /**
     * An IllegalArgumentException (missing playerId or appKey) becomes ARGUMENT_ERROR. Any other
     * failure, including errors from the SDK, is logged and answered as YS_MULTI_ERROR, so every
     * call is answered.
     */
    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // setParams carries the app key and access token, so its arguments are not logged
        Log.d(TAG, "call " + call.method + ("setParams".equals(call.method) ? "" : " args=" + call.arguments));
        try {
            switch (call.method) {
                case "setParams":
                    setParams(asMap(call.arguments), result);
                    break;
                case "start":
                    runOnSession(call.arguments, result, YSMultiCameraSession::start);
                    break;
                case "startLive":
                    runOnSession(call.arguments, result, YSMultiCameraSession::startLive);
                    break;
                case "stop":
                    stop(call.arguments, result);
                    break;
                case "stopPlay":
                    stopPlay(call.arguments, result);
                    break;
                case "dispose":
                    dispose(call.arguments, result);
                    break;
                case "toggleSound":
                    toggleSound(asMap(call.arguments), result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (IllegalArgumentException e) {
            result.error("ARGUMENT_ERROR", e.getMessage(), null);
        } catch (Throwable e) {
            Log.e(TAG, "handleMethodCall failed: " + call.method, e);
            result.error("YS_MULTI_ERROR", e.getMessage(), null);
        }
    }

    /**
     * The playerId is checked first, and the SDK is configured before the session is looked up, so
     * a missing appKey throws before any new session is created.
     */
    private void setParams(@NonNull Map<String, Object> args, @NonNull MethodChannel.Result result) {
        String playerId = requirePlayerId(args);
        ensureSdkConfigured(args);
        YSMultiCameraSession session = getOrCreateSession(playerId);
        session.setParams(args);
        result.success(0);
    }

    /**
     * Unlike start and startLive, this handler and stopPlay, dispose and toggleSound never create
     * a session. An unknown playerId still succeeds with 0.
     */
    private void stop(Object arguments, @NonNull MethodChannel.Result result) {
        String playerId = requirePlayerId(asMap(arguments));
        YSMultiCameraSession session = sessions.get(playerId);
        if (session != null) {
            session.stop();
        }
        result.success(0);
    }

    private void stopPlay(Object arguments, @NonNull MethodChannel.Result result) {
        String playerId = requirePlayerId(asMap(arguments));
        YSMultiCameraSession session = sessions.get(playerId);
        if (session != null) {
            session.stopPlay();
        }
        result.success(0);
    }

    private void dispose(Object arguments, @NonNull MethodChannel.Result result) {
        String playerId = requirePlayerId(asMap(arguments));
        // The entry is removed before disposing, so the session's own onSessionDisposed callback
        // then finds nothing left to remove.
        YSMultiCameraSession session = sessions.remove(playerId);
        if (session != null) {
            session.dispose();
        }
        result.success(0);
    }

    private void toggleSound(@NonNull Map<String, Object> args, @NonNull MethodChannel.Result result) {
        String playerId = requirePlayerId(args);
        YSMultiCameraSession session = sessions.get(playerId);
        if (session != null) {
            // The on/off flag is read from enable, or from open when enable is absent. A missing
            // value, or one that is neither a Boolean nor the string true, turns sound off.
            session.toggleSound(asBoolean(args.containsKey("enable") ? args.get("enable") : args.get("open")));
        }
        result.success(0);
    }

    /**
     * Shared by start and startLive, which create the session if needed. A session can therefore
     * exist before setParams has given it a device.
     */
    private void runOnSession(Object arguments, @NonNull MethodChannel.Result result, @NonNull SessionAction action) {
        String playerId = requirePlayerId(asMap(arguments));
        action.run(getOrCreateSession(playerId));
        result.success(0);
    }

    /**
     * Re-initialises the SDK only on first use, for a different appKey, or when switching between
     * tk.-prefixed and other tokens. Otherwise only a changed token is applied. For example,
     * repeating setParams with the same key and token leaves the SDK untouched, while a new token
     * alone is only set again.
     */
    private void ensureSdkConfigured(@NonNull Map<String, Object> args) {
        String appKey = stringValue(args.get("appKey"));
        String token = stringValue(args.get("token"));
        if (appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("appKey is required");
        }
        synchronized (sdkLock) {
            // Tokens starting with tk. turn on enableSDKWithTKToken and are later passed to
            // setHttpToken. All other tokens go to setAccessToken.
            boolean useTkToken = token != null && token.startsWith("tk.");
            if (!sdkInitialized || !Objects.equals(currentAppKey, appKey) || currentTkTokenEnabled != useTkToken) {
                EZOpenSDK.setDebugStreamEnable(true);
                EZOpenSDK.enableDirectInner(true);
                EZOpenSDK.enableP2P(true);
                EZOpenSDK.enableVTDU(true);
                EZOpenSDK.enableSDKWithTKToken(useTkToken);
                EZOpenSDK.initLib(MainApplication.getApplication(), appKey);
                sdkInitialized = true;
                currentAppKey = appKey;
                currentTkTokenEnabled = useTkToken;
            }
            // The token is recorded even when it is null or empty, in which case nothing is sent
            // to the SDK, and a later non-empty token then counts as a change.
            if (!Objects.equals(currentToken, token)) {
                EZOpenSDK sdk = EZOpenSDK.getInstance();
                if (token != null && !token.isEmpty()) {
                    if (useTkToken) {
                        sdk.setHttpToken(token);
                    } else {
                        sdk.setAccessToken(token);
                    }
                }
                currentToken = token;
            }
        }
    }

    @NonNull
    static Map<String, Object> asMap(Object arguments) {
        if (arguments instanceof Map) {
            return (Map<String, Object>) arguments;
        }
        return new HashMap<>();
    }

    @NonNull
    static String requirePlayerId(@NonNull Map<String, Object> args) {
        String playerId = stringValue(args.get("playerId"));
        if (playerId == null || playerId.isEmpty()) {
            throw new IllegalArgumentException("playerId is required");
        }
        return playerId;
    }

    /**
     * Any non-null value is converted with String.valueOf, so a numeric playerId such as 7 becomes
     * "7".
     */
    static String stringValue(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * Accepts numbers, which are truncated (2.9 gives 2), and decimal strings. Anything else,
     * including "abc" or null, returns the default.
     */
    static int intValue(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    /**
     * Lets runOnSession apply start or startLive to a session through a method reference.
     */
    private interface SessionAction {
        void run(@NonNull YSMultiCameraSession session);
    }
}
