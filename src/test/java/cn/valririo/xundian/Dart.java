/*
 * Test helper shared by the channel tests. Each instance builds its own MainActivity and talks to
 * one channel named by the suffix given. call and answer send as Dart does and run the main
 * looper. mark fixes a start index into the messages sent to Dart, and methods, events and phases
 * read only what came after it. The static helpers fire surface callbacks, read image sizes and
 * wait on conditions.
 */
package cn.valririo.xundian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * Plays Dart's part on one of MainActivity's channels, and the host's part for its views (surface
 * creation) and the main looper.
 */
public class Dart {
    /** The one account every EZ camera of the tests belongs to, as in the app. */
    public static final String EZ_APP_KEY = "app-key";
    public static final String EZ_TOKEN = "at.owner";

    /**
     * Field initializers run before the constructor body, so the activity and its engine exist
     * before the channel name is set.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    public final PlatformViewRegistry views = activity.getFlutterEngine().getPlatformViewsController().getRegistry();
    private final String channel;
    private int from;

    public Dart(String channel) {
        this.channel = "cn.valririo.xundian/" + channel;
    }

    public BinaryMessenger.Reply call(String method, Object arguments) {
        BinaryMessenger.Reply reply = messenger.call(channel, method, arguments);
        // Runs the tasks posted to the main looper, so a reply given there is in place on return.
        idle();
        return reply;
    }

    /** Calls and waits for the answer. */
    public BinaryMessenger.Reply answer(String method, Object arguments) {
        BinaryMessenger.Reply reply = call(method, arguments);
        // A reply that comes later from another thread is waited for by running the looper until
        // answered holds.
        await(reply::answered);
        return reply;
    }

    public View view(String type, int id, Object params) {
        return views.createView(type, id, params).getView();
    }

    /** What was sent to Dart from now on is what methods, events and phases read. */
    public void mark() {
        // Only the count is kept; sent() later skips that many messages.
        from = messenger.sentToDart(channel).size();
    }

    public List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (BinaryMessenger.Message message : sent()) {
            methods.add(message.method);
        }
        return methods;
    }

    /** The cameraEvent maps, with playerId given only those of that player. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> events(String playerId) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (BinaryMessenger.Message message : sent()) {
            Map<String, Object> event = (Map<String, Object>) message.arguments;
            // With a null playerId every cameraEvent is kept; other methods on the channel are
            // left out.
            if (message.method.equals("cameraEvent") && (playerId == null || playerId.equals(event.get("playerId")))) {
                events.add(event);
            }
        }
        return events;
    }

    public List<String> phases(String playerId) {
        List<String> phases = new ArrayList<>();
        for (Map<String, Object> event : events(playerId)) {
            phases.add((String) event.get("phase"));
        }
        return phases;
    }

    public void awaitPhase(String playerId, String phase) {
        await(() -> phases(playerId).contains(phase));
    }

    private List<BinaryMessenger.Message> sent() {
        List<BinaryMessenger.Message> all = messenger.sentToDart(channel);
        // Math.min keeps subList in range if the list holds fewer messages than from.
        return all.subList(Math.min(from, all.size()), all.size());
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments go in key, value pairs, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The host's part: the view's surface is created, as when it is shown. */
    public static void surfaceCreated(View view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks does not
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    /** Width and height of the image file at path. */
    public static List<Integer> imageSize(String path) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so the width and height come without decoding pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        return Arrays.asList(bounds.outWidth, bounds.outHeight);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock 100 ms a step) until condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is in real time, not looper time, since work on other threads runs in real
        // time.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep lets those threads progress between looper steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
