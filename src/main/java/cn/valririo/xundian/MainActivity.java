/*
 * Runs the Flutter UI and binds native features to its engine: three camera controllers with their
 * platform view factories, Umeng and logcat method channels, and three channels it serves itself.
 * configureFlutterEngine first clears two PlatformViewsController rendering flags by reflection,
 * lets the superclass register plugins, adds eight more plugins if absent, then binds every
 * channel. Orientation names reach Dart two ways: an event stream fed by an
 * OrientationEventListener plus a one-shot accelerometer reading, and a query answered by another
 * one-shot reading; both share the sensor manager field and lastPhysicalOrientation, and the
 * lifecycle callbacks stop, restart and release these listeners. The third channel re-encodes a
 * video file with a given rotation and returns the new file's path.
 */
package cn.valririo.xundian;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;

import cn.valririo.xundian.umeng.UMengPlugin;
import cn.valririo.xundian.vstarcam.IPCameraController;
import cn.valririo.xundian.vstarcam.IPCameraViewFactory;
import cn.valririo.xundian.ys.YSCameraController;
import cn.valririo.xundian.ys.YSCameraViewFactory;
import cn.valririo.xundian.ysmulti.YSMultiCameraController;
import cn.valririo.xundian.ysmulti.YSMultiCameraViewFactory;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.source.UriDataSource;
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.umeng.message.PushAgent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewsController;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends FlutterActivity {
    private static final String TAG = MainActivity.class.getName();
    /**
     * The first name carries a stream of orientation strings, the second answers a single
     * on-demand reading, and the third accepts the video rotation call; each must match the name
     * used on the Dart side.
     */
    private static final String PHYSICAL_ORIENTATION_CHANNEL =
            "cn.valririo.xundian/physical_orientation";
    private static final String PHYSICAL_ORIENTATION_QUERY_CHANNEL =
            "cn.valririo.xundian/physical_orientation_query";
    private static final String VIDEO_ORIENTATION_NORMALIZER_CHANNEL =
            "cn.valririo.xundian/video_orientation_normalizer";

    /**
     * Created in setupPhysicalOrientationChannel, so it stays null until configureFlutterEngine
     * runs, which is why the lifecycle methods check it before use.
     */
    private OrientationEventListener physicalOrientationListener;
    /**
     * Fetched again on every initial emit and every query; the cancel helpers and onResume use
     * whichever instance was stored last, and it is null before the first of those calls.
     */
    private SensorManager physicalOrientationSensorManager;
    /**
     * One-shot listener that sends a single accelerometer reading to the stream after subscribe or
     * resume; null whenever none is registered.
     */
    private SensorEventListener initialPhysicalOrientationListener;
    /**
     * Non-null means a query is waiting for a reading; onPause unregisters it but keeps the
     * reference so onResume can register it again.
     */
    private SensorEventListener queriedPhysicalOrientationListener;
    /**
     * Results waiting for the next usable query reading; all of them receive the same value and
     * the list is then emptied.
     */
    private final List<MethodChannel.Result> queriedPhysicalOrientationResults = new ArrayList<>();
    /**
     * Set by onListen and cleared by onCancel; while null, emitPhysicalOrientation drops every
     * reading.
     */
    private EventChannel.EventSink physicalOrientationSink;
    /**
     * Last orientation sent or queried, used to suppress repeats; a query reading also writes it,
     * so the stream will not send that same value afterwards.
     */
    private String lastPhysicalOrientation;

    /**
     * Logs the launching intent's extras and tells the Umeng push agent the app has started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "INTENT " + getIntent().getExtras());
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Runs before the superclass call so the two rendering flags are already off when plugins
        // and the view factories below are set up.
        ensureSurfaceTextureBackend();
        super.configureFlutterEngine(flutterEngine);
        // Runs after the superclass call so plugins it already registered are found by the has()
        // check and not added a second time.
        this.ensurePostRapidPlugins(flutterEngine);
        // Each camera controller is a singleton bound to its own method channel, and its view
        // factory is registered under the view type name that Dart code asks for.
        YSCameraController.getInstance().setup(
                new MethodChannel(
                        flutterEngine.getDartExecutor().getBinaryMessenger(),
                        "cn.valririo.xundian/ys_camera"
                )
        );
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(
                "ys_camera_view",
                new YSCameraViewFactory(StandardMessageCodec.INSTANCE)
        );
        YSMultiCameraController.getInstance().setup(
                new MethodChannel(
                        flutterEngine.getDartExecutor().getBinaryMessenger(),
                        YSMultiCameraController.getChannelName()
                )
        );
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(
                "ys_multi_camera_view",
                new YSMultiCameraViewFactory(StandardMessageCodec.INSTANCE)
        );
        IPCameraController.getInstance().setup(
                new MethodChannel(
                        flutterEngine.getDartExecutor().getBinaryMessenger(),
                        "cn.valririo.xundian/ip_camera"
                )
        );
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(
                "ip_camera_view",
                new IPCameraViewFactory(StandardMessageCodec.INSTANCE)
        );
        UMengPlugin.getInstance().setup(
                new MethodChannel(
                        flutterEngine.getDartExecutor().getBinaryMessenger(),
                        "cn.valririo.xundian/umeng"
                )
        );
        LogcatPlugin.setup(
                new MethodChannel(
                        flutterEngine.getDartExecutor().getBinaryMessenger(),
                        "cn.valririo.xundian/logcat"
                )
        );
        // These three channels are served by this activity itself and share the orientation fields
        // above.
        setupPhysicalOrientationChannel(flutterEngine);
        setupPhysicalOrientationQueryChannel(flutterEngine);
        setupVideoOrientationNormalizerChannel(flutterEngine);
    }

    /**
     * Only normalizeLandscapePixels is handled; the call needs a path and a rotationDegrees of 0,
     * 90 or -90, so 180 or 270 are rejected with invalid_arguments before any file is touched.
     */
    private void setupVideoOrientationNormalizerChannel(FlutterEngine flutterEngine) {
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                VIDEO_ORIENTATION_NORMALIZER_CHANNEL
        ).setMethodCallHandler((call, result) -> {
            if (!"normalizeLandscapePixels".equals(call.method)) {
                result.notImplemented();
                return;
            }
            String path = call.argument("path");
            Integer rotationDegrees = call.argument("rotationDegrees");
            if (path == null
                    || rotationDegrees == null
                    || (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != -90)) {
                result.error("invalid_arguments", "缺少横屏视频转码参数", null);
                return;
            }
            // The result is not answered here but later from the transcoder's listener.
            normalizeLandscapeVideoPixels(path, rotationDegrees, result);
        });
    }

    /**
     * Checks the source file, prepares a video_orientation directory under the app's external
     * files directory, names a new mp4 there, and starts an asynchronous transcode whose listener
     * answers the channel result with the output path or an error code.
     */
    private void normalizeLandscapeVideoPixels(
            String path,
            int rotationDegrees,
            MethodChannel.Result result
    ) {
        File source = new File(path);
        if (!source.isFile()) {
            result.error("source_missing", "待处理视频不存在", null);
            return;
        }
        // getExternalFilesDir returns null when shared storage is not available, which is reported
        // as output_unavailable.
        File parentDir = getExternalFilesDir(null);
        if (parentDir == null) {
            result.error("output_unavailable", "无法获取横屏视频临时目录", null);
            return;
        }
        File outputDir = new File(parentDir, "video_orientation");
        // mkdirs is attempted only when the directory is missing; a failed creation is reported
        // instead of letting the transcoder write into a missing folder.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            result.error("output_unavailable", "无法创建横屏视频临时目录", null);
            return;
        }
        // The millisecond timestamp plus the source File's hash code keep names apart across
        // repeated calls, giving names shaped like landscape_<timestamp>_<hash>.mp4.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File output = new File(
                outputDir,
                "landscape_" + timestamp + "_" + source.hashCode() + ".mp4"
        );
        // Folds the accepted inputs into 0 to 359: -90 becomes (-90 + 360) % 360 = 270, while 0
        // and 90 stay unchanged.
        int normalizedRotation = (rotationDegrees + 360) % 360;
        Log.i(
                TAG,
                "开始横屏视频转码: source=" + source.getAbsolutePath()
                        + ", requestedRotation=" + rotationDegrees
                        + ", normalizedRotation=" + normalizedRotation
                        + ", output=" + output.getAbsolutePath()
        );
        // The chain starts the job and returns at once; the video is re-encoded under the size cap
        // given by the two numbers to the default strategy, the audio channel count and sample
        // rate of -1 keep those of the input, and the terminal listener callbacks answer the
        // result later.
        Transcoder.into(output.getAbsolutePath())
                .addDataSource(new UriDataSource(this, Uri.fromFile(source)))
                .setVideoRotation(normalizedRotation)
                .setVideoTrackStrategy(
                        DefaultVideoStrategy.atMost(1280, 720).build()
                )
                .setAudioTrackStrategy(
                        DefaultAudioStrategy.builder().channels(-1).sampleRate(-1).build()
                )
                .setListener(new TranscoderListener() {
                    // Progress is not forwarded to Dart.
                    @Override
                    public void onTranscodeProgress(double progress) {
                    }

                    @Override
                    public void onTranscodeCompleted(int code) {
                        // The completion callback alone does not prove a usable file, so a missing
                        // or zero-length output is deleted and reported as output_invalid rather
                        // than returned.
                        if (!output.isFile() || output.length() <= 0) {
                            Log.e(
                                    TAG,
                                    "横屏视频转码完成但输出文件无效: "
                                            + output.getAbsolutePath()
                            );
                            output.delete();
                            result.error("output_invalid", "横屏视频处理结果无效", null);
                            return;
                        }
                        Log.i(
                                TAG,
                                "横屏视频转码完成: code=" + code
                                        + ", size=" + output.length()
                                        + ", output=" + output.getAbsolutePath()
                        );
                        // The absolute output path is the only success value Dart receives.
                        result.success(output.getAbsolutePath());
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        // Partial output is removed on cancel and on failure, so the directory
                        // keeps only completed files.
                        output.delete();
                        result.error("canceled", "横屏视频处理已取消", null);
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                        output.delete();
                        Log.e(
                                TAG,
                                "横屏视频转码失败: source=" + source.getAbsolutePath()
                                        + ", output=" + output.getAbsolutePath(),
                                exception
                        );
                        // The exception message travels as the error details so Dart can show the
                        // underlying cause.
                        result.error(
                                "transcode_failed",
                                "横屏视频处理失败",
                                exception.getMessage()
                        );
                    }
                })
                .transcode();
    }

    private void setupPhysicalOrientationChannel(FlutterEngine flutterEngine) {
        // Continuous readings are mapped through the same quadrant buckets as accelerometer
        // readings and sent only when the name changes.
        physicalOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientationDegrees) {
                // ORIENTATION_UNKNOWN is reported when the device lies close to flat, and such
                // readings leave the last orientation in place.
                if (orientationDegrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                emitPhysicalOrientation(toPhysicalOrientation(orientationDegrees));
            }
        };

        new EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                PHYSICAL_ORIENTATION_CHANNEL
        ).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The sink is stored before enabling, so readings arriving right away can be
                // emitted. A new subscriber has been sent nothing yet.
                physicalOrientationSink = events;
                lastPhysicalOrientation = null;
                // Without a usable sensor the listener stays off, yet the one-shot accelerometer
                // reading below is still attempted.
                if (physicalOrientationListener.canDetectOrientation()) {
                    physicalOrientationListener.enable();
                }
                // Gives the new subscriber a value from a direct accelerometer reading without
                // waiting for the event listener.
                emitInitialPhysicalOrientation();
            }

            @Override
            public void onCancel(Object arguments) {
                // Clearing the sink first makes any late reading a no-op in
                // emitPhysicalOrientation.
                physicalOrientationSink = null;
                physicalOrientationListener.disable();
                cancelInitialPhysicalOrientationListener();
            }
        });
    }

    /**
     * Only getCurrentPhysicalOrientation is handled; other methods are answered as not
     * implemented.
     */
    private void setupPhysicalOrientationQueryChannel(FlutterEngine flutterEngine) {
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                PHYSICAL_ORIENTATION_QUERY_CHANNEL
        ).setMethodCallHandler((call, result) -> {
            if ("getCurrentPhysicalOrientation".equals(call.method)) {
                queryCurrentPhysicalOrientation(result);
                return;
            }
            result.notImplemented();
        });
    }

    /**
     * Answers null when the device has no sensor service or accelerometer; otherwise the result
     * waits for the next reading that yields an orientation, so it stays pending while the device
     * lies flat.
     */
    private void queryCurrentPhysicalOrientation(MethodChannel.Result result) {
        physicalOrientationSensorManager =
                (SensorManager) getSystemService(SENSOR_SERVICE);
        if (physicalOrientationSensorManager == null) {
            result.success(null);
            return;
        }
        Sensor accelerometer = physicalOrientationSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER
        );
        if (accelerometer == null) {
            result.success(null);
            return;
        }
        // Only one query listener exists at a time; a query made while one is pending is answered
        // with the same reading.
        queriedPhysicalOrientationResults.add(result);
        if (queriedPhysicalOrientationListener != null) {
            return;
        }
        // Answers every waiting result with one reading and then removes itself, so a later query
        // registers a fresh listener.
        queriedPhysicalOrientationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                String orientation = physicalOrientationFromSensorEvent(event);
                if (orientation == null) {
                    return;
                }
                // Storing the reading here keeps the stream from sending this same value
                // afterwards.
                lastPhysicalOrientation = orientation;
                for (MethodChannel.Result queried : queriedPhysicalOrientationResults) {
                    queried.success(orientation);
                }
                queriedPhysicalOrientationResults.clear();
                // Unregisters after the first answer, so each result is answered only once.
                cancelQueriedPhysicalOrientationListener();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // SENSOR_DELAY_UI asks for a rate suited to user interface updates.
        physicalOrientationSensorManager.registerListener(
                queriedPhysicalOrientationListener,
                accelerometer,
                SensorManager.SENSOR_DELAY_UI
        );
    }

    /**
     * Registers a one-shot accelerometer listener that pushes the first usable reading into the
     * stream and then unregisters; it does nothing when there is no sensor service or
     * accelerometer.
     */
    private void emitInitialPhysicalOrientation() {
        physicalOrientationSensorManager =
                (SensorManager) getSystemService(SENSOR_SERVICE);
        if (physicalOrientationSensorManager == null) {
            return;
        }
        Sensor accelerometer = physicalOrientationSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER
        );
        if (accelerometer == null) {
            return;
        }
        // Any earlier one-shot listener is removed first, so repeated subscribes or resumes never
        // leave two registered.
        cancelInitialPhysicalOrientationListener();
        initialPhysicalOrientationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                String orientation = physicalOrientationFromSensorEvent(event);
                if (orientation == null) {
                    return;
                }
                // The repeat check still applies, so after a resume a reading equal to the last
                // sent value is not sent again.
                emitPhysicalOrientation(orientation);
                cancelInitialPhysicalOrientationListener();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        physicalOrientationSensorManager.registerListener(
                initialPhysicalOrientationListener,
                accelerometer,
                SensorManager.SENSOR_DELAY_UI
        );
    }

    /**
     * Calling it with nothing registered only sets the field to null; the query helper below
     * follows the same pattern.
     */
    private void cancelInitialPhysicalOrientationListener() {
        if (physicalOrientationSensorManager != null && initialPhysicalOrientationListener != null) {
            physicalOrientationSensorManager.unregisterListener(initialPhysicalOrientationListener);
        }
        initialPhysicalOrientationListener = null;
    }

    private void cancelQueriedPhysicalOrientationListener() {
        if (physicalOrientationSensorManager != null && queriedPhysicalOrientationListener != null) {
            physicalOrientationSensorManager.unregisterListener(queriedPhysicalOrientationListener);
        }
        queriedPhysicalOrientationListener = null;
    }

    /**
     * Turns the gravity components along the screen's x and y axes into an angle and then into an
     * orientation name, or returns null when the event is unusable or the device is too flat to
     * tell.
     */
    private String physicalOrientationFromSensorEvent(SensorEvent event) {
        if (event == null || event.values == null || event.values.length < 2) {
            return null;
        }
        float x = event.values[0];
        float y = event.values[1];
        // When both components are under 1, gravity lies mostly along the z axis, meaning the
        // device is near flat and no orientation is reported.
        if (Math.abs(x) < 1.0f && Math.abs(y) < 1.0f) {
            return null;
        }
        // Trace: upright gives x 0, y 9.8, atan2(-0, 9.8) = 0, portraitUp; x 9.8, y 0 gives -90,
        // shifted to 270, landscapeRight; x -9.8 gives 90, landscapeLeft; y -9.8 gives 180,
        // portraitDown.
        int rotation = Math.round((float) Math.toDegrees(Math.atan2(-x, y)));
        // atan2 yields -180 to 180, so negative angles are shifted by 360 into the 0 to 359 range
        // the buckets expect.
        if (rotation < 0) {
            rotation += 360;
        }
        return toPhysicalOrientation(rotation);
    }

    /**
     * Buckets are half-open: 45 to 134 is landscapeLeft, 135 to 224 portraitDown, 225 to 314
     * landscapeRight, and 315 to 359 together with 0 to 44 fall through to portraitUp.
     */
    private String toPhysicalOrientation(int degrees) {
        if (degrees >= 45 && degrees < 135) {
            return "landscapeLeft";
        }
        if (degrees >= 135 && degrees < 225) {
            return "portraitDown";
        }
        if (degrees >= 225 && degrees < 315) {
            return "landscapeRight";
        }
        return "portraitUp";
    }

    /**
     * Drops the value when nobody is subscribed or when it equals the last one sent, so Dart sees
     * only changes.
     */
    private void emitPhysicalOrientation(String orientation) {
        if (physicalOrientationSink == null || orientation.equals(lastPhysicalOrientation)) {
            return;
        }
        lastPhysicalOrientation = orientation;
        physicalOrientationSink.success(orientation);
    }

    @Override
    protected void onPause() {
        // Sensors stay off while paused. onResume restarts them only if Dart is still subscribed,
        // and registers a pending query's listener again.
        if (physicalOrientationListener != null) {
            physicalOrientationListener.disable();
        }
        cancelInitialPhysicalOrientationListener();
        // Unregisters without nulling the field, unlike cancelQueriedPhysicalOrientationListener,
        // and leaves the waiting results in their list.
        if (physicalOrientationSensorManager != null && queriedPhysicalOrientationListener != null) {
            physicalOrientationSensorManager.unregisterListener(queriedPhysicalOrientationListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored manager is non-null here because a pending query listener is only created
        // after a manager and accelerometer were found.
        if (physicalOrientationSensorManager != null && queriedPhysicalOrientationListener != null) {
            physicalOrientationSensorManager.registerListener(
                    queriedPhysicalOrientationListener,
                    physicalOrientationSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI
            );
        }
        // Only a still-subscribed stream with a usable sensor is restarted;
        // lastPhysicalOrientation is not reset, so the fresh reading is emitted only if the
        // orientation changed during the pause.
        if (physicalOrientationSink != null
                && physicalOrientationListener != null
                && physicalOrientationListener.canDetectOrientation()) {
            physicalOrientationListener.enable();
            emitInitialPhysicalOrientation();
        }
    }

    /**
     * Stops the event listener and removes both one-shot listeners before the activity is torn
     * down.
     */
    @Override
    protected void onDestroy() {
        if (physicalOrientationListener != null) {
            physicalOrientationListener.disable();
        }
        cancelInitialPhysicalOrientationListener();
        cancelQueriedPhysicalOrientationListener();
        super.onDestroy();
    }

    /**
     * Each plugin is looked up by class name, so one absent from the build only logs an error and
     * the rest are still tried.
     */
    private void ensurePostRapidPlugins(FlutterEngine flutterEngine) {
        ensurePluginRegistered(
                flutterEngine,
                "share_plus",
                "dev.fluttercommunity.plus.share.SharePlusPlugin"
        );
        ensurePluginRegistered(
                flutterEngine,
                "shared_preferences_android",
                "io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin"
        );
        ensurePluginRegistered(
                flutterEngine,
                "sqflite_android",
                "com.tekartik.sqflite.SqflitePlugin"
        );
        ensurePluginRegistered(
                flutterEngine,
                "url_launcher_android",
                "io.flutter.plugins.urllauncher.UrlLauncherPlugin"
        );
        ensurePluginRegistered(
                flutterEngine,
                "video_compress",
                "com.example.video_compress.VideoCompressPlugin"
        );
        ensurePluginRegistered(
                flutterEngine,
                "video_player_android",
                "io.flutter.plugins.videoplayer.VideoPlayerPlugin"
        );
        ensurePluginRegistered(
                flutterEngine,
                "video_thumbnail",
                "xyz.justsoft.video_thumbnail.VideoThumbnailPlugin"
        );
        ensurePluginRegistered(
                flutterEngine,
                "webview_flutter_android",
                "io.flutter.plugins.webviewflutter.WebViewFlutterPlugin"
        );
    }

    /**
     * Loads the class by name, requires it to be a FlutterPlugin, and adds a new instance built
     * from its no-argument constructor unless the engine already holds that class; pluginName is
     * used only in the log lines.
     */
    private void ensurePluginRegistered(
            FlutterEngine flutterEngine,
            String pluginName,
            String pluginClassName
    ) {
        try {
            Class<? extends FlutterPlugin> pluginClass = Class.forName(pluginClassName)
                    .asSubclass(FlutterPlugin.class);
            // Skipping plugins the engine already holds keeps a plugin from being attached twice.
            if (flutterEngine.getPlugins().has(pluginClass)) {
                return;
            }
            flutterEngine.getPlugins().add(pluginClass.getDeclaredConstructor().newInstance());
            Log.i(TAG, "ensure plugin registered " + pluginName);
        } catch (Throwable throwable) {
            // Catching Throwable means a missing class, a wrong type or a failing constructor is
            // logged and engine setup carries on.
            Log.e(TAG, "Error ensuring plugin " + pluginName + ", " + pluginClassName, throwable);
        }
    }

    /**
     * Sets two private static flags of PlatformViewsController to false through reflection;
     * because they are static, the change applies to every engine in the process.
     */
    public static void ensureSurfaceTextureBackend() {

        Log.d(TAG, "disable ImageRender and SurfaceProducer");
        try {
            Field enableImageRenderTargetField =
                    PlatformViewsController.class.getDeclaredField("enableImageRenderTarget");
            enableImageRenderTargetField.setAccessible(true);
            // Passing null as the target works only for a static field; if the field is absent or
            // not static, the exception skips the remaining steps and both flags keep whatever
            // values they held.
            enableImageRenderTargetField.set(null, false);
            Field enableSurfaceProducerRenderTargetField =
                    PlatformViewsController.class.getDeclaredField("enableSurfaceProducerRenderTarget");
            enableSurfaceProducerRenderTargetField.setAccessible(true);
            enableSurfaceProducerRenderTargetField.set(null, false);
            // Reading the fields back logs the values now in effect.
            Log.d(TAG, "disable ImageRender and SurfaceProducer success "
                    + enableImageRenderTargetField.get(null)
                    + " "
                    + enableSurfaceProducerRenderTargetField.get(null));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
