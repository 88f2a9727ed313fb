/*
 * Drives the ip_camera method channel and its platform view from end to end under Robolectric.
 * Each test registers a camera with NativeCaller, sends setParams and then start through the Dart
 * helper, and checks three things: the replies, the callbacks that reach Dart, and the state the
 * camera records. The first test follows one session through live video, screenshots, the record
 * list, playback and pan/tilt moves. The last two check the full record list and the error codes
 * that connect answers. IPCameraController is one shared instance, so its private flag is read
 * with ReflectionHelpers.
 */
package cn.valririo.xundian.vstarcam;

import static cn.valririo.xundian.Dart.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.valririo.xundian.Dart;
import cn.valririo.xundian.standin.ShadowRgb565Bitmap;
import io.flutter.plugin.common.BinaryMessenger;
import vstc2.nativecaller.NativeCaller;

/** JOBS.md A4 through the ip_camera channel and view, then its record re-query and error codes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRgb565Bitmap.class) // the screenshot's RGB_565 bitmap
public class IPCameraTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own helper bound to the
     * ip_camera channel, with its own replies and recorded callbacks.
     */
    private final Dart dart = new Dart("ip_camera");

    /**
     * setParams goes first so that start has a did, the fixed user admin and a pass to connect
     * with. start's reply is returned so callers can read its kind and code.
     */
    private BinaryMessenger.Reply connect(String did, String pass) {
        dart.call("setParams", map("did", did, "user", "admin", "pass", pass));
        return dart.answer("start", null);
    }

    /** Asks for a screenshot without running the main thread, until a frame was taken for it. */
    private BinaryMessenger.Reply screenshotFrame() throws InterruptedException {
        // The call goes straight through the messenger rather than through dart.answer, so it
        // returns before any reply exists and two requests can be pending at the same time.
        BinaryMessenger.Reply reply = dart.messenger.call("cn.valririo.xundian/ip_camera", "takeScreenshot", null);
        // The wait lasts at most 5000 ms, polled every 5 ms, so a flag that never clears cannot
        // hang the test.
        long end = System.currentTimeMillis() + 5000;
        while ((boolean) ReflectionHelpers.getField(IPCameraController.getInstance(), "isTakingScreenshot")
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The reply may still be unanswered here. Callers wait on answered() themselves once every
        // request has been sent.
        return reply;
    }

    @Test
    public void a4ConnectLiveScreenshotRecordsPlaybackAndPtz() throws Exception {
        // The camera is 64 by 36 pixels and holds one 200000-byte file. getRecords must list that
        // name and size, and startPlayback must ask for exactly that name and size.
        NativeCaller.Camera camera = NativeCaller.addCamera("VSTA400001ABCDE", "admin", "pw", 64, 36)
                .addFile("20240501080000_010.h264", 200_000);
        // View id 1 is made before connecting, and its private mRenderer field is read below so
        // the test can draw frames by hand.
        View view = dart.view("ip_camera_view", 1, null);
        assertEquals("success", connect(camera.uid, "pw").kind);

        dart.call("startLive", null);
        // A live start counts once the onLiveReceived callback has reached Dart, not when
        // startLive replies.
        Dart.await(() -> dart.methods().contains("onLiveReceived"));
        // The host's GL thread draws what the frame pool hands the renderer.
        MyRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // Each poll draws once with a null GL10 and stops when getFramesDrawn counts a frame, so
        // the screenshot that follows has a drawn frame behind it.
        Dart.await(() -> {
            renderer.onDrawFrame(null);
            return renderer.getFramesDrawn() > 0;
        });
        // The reply value is read as an image file path, and the image must match the camera's 64
        // by 36 frame size.
        assertEquals(asList(64, 36), Dart.imageSize((String) dart.answer("takeScreenshot", null).value));
        // A second request whose frame comes before the first one's file is saved: both are answered.
        BinaryMessenger.Reply first = screenshotFrame(), second = screenshotFrame();
        Dart.await(() -> first.answered() && second.answered());
        assertEquals(asList("success", "success"), asList(first.kind, second.kind));

        // getRecords answers a JSON array string with one name-and-size object per file added to
        // the camera.
        JSONArray records = new JSONArray((String) dart.answer("getRecords", null).value);
        assertEquals("[{\"name\":\"20240501080000_010.h264\",\"size\":200000}]", records.toString());
        BinaryMessenger.Reply playback = dart.call("startPlayback",
                map("filename", "20240501080000_010.h264", "offset", 0, "size", 200_000));
        // Playback of the whole file, from offset 0 over 200000 bytes, answers success with the
        // value 0.
        assertEquals(asList("success", 0), asList(playback.kind, playback.value));
        // Both playback callbacks must arrive before the pause is sent, so the pause acts on
        // playback that is already running.
        Dart.await(() -> dart.methods().containsAll(asList("onPlaybackReceived", "onPlaybackProgress")));
        assertEquals("success", dart.call("pausePlayback", map("pause", true)).kind);

        // Trace: move up gives pan 0, tilt 1, and setPrefab 1 stores that spot. startMove right
        // shows moving() as 6 while it lasts, and stopMove leaves pan 1, tilt 1 and moving -1.
        dart.call("move", IPCameraController.DIRECTION_UP);
        dart.call("setPrefab", 1);
        dart.call("startMove", IPCameraController.DIRECTION_RIGHT);
        assertEquals(6, camera.moving());
        dart.call("stopMove", IPCameraController.DIRECTION_RIGHT);
        assertEquals(asList(1, 1, -1), asList(camera.pan(), camera.tilt(), camera.moving()));
        // runPrefab 1 returns to the stored 0,1. Only the rightward pan is undone, because the
        // move up came before the preset was set.
        dart.call("runPrefab", 1);
        assertEquals(asList(0, 1), asList(camera.pan(), camera.tilt()));
        assertArrayEquals(new int[]{0, 1}, camera.preset(1));
        dart.call("stop", null);
    }

    @Test
    public void recordsAreFetchedAgainWithTheFullCount() throws Exception {
        // Three files with sizes 1, 2 and 3. All three must come back, in the order they were
        // added.
        NativeCaller.Camera camera = NativeCaller.addCamera("VSTA400002ABCDE", "admin", "pw", 16, 16)
                .addFile("a.h264", 1).addFile("b.h264", 2).addFile("c.h264", 3);
        // As in the first test, the view is created before connecting.
        dart.view("ip_camera_view", 1, null);
        connect(camera.uid, "pw");
        JSONArray records = new JSONArray((String) dart.answer("getRecords", null).value);
        assertEquals("[{\"name\":\"a.h264\",\"size\":1},{\"name\":\"b.h264\",\"size\":2},{\"name\":\"c.h264\",\"size\":3}]",
                records.toString());
    }

    @Test
    public void connectFailuresAnswerTheCameraStatus() {
        NativeCaller.addCamera("VSTA400003ABCDE", "admin", "pw", 16, 16);
        // The camera accepts only pw. A wrong password answers error code 3 and an unknown uid
        // answers code 5, both as strings, and a correct connect to the same uid afterwards still
        // succeeds.
        BinaryMessenger.Reply wrongPassword = connect("VSTA400003ABCDE", "nope");
        assertEquals(asList("error", "3"), asList(wrongPassword.kind, wrongPassword.code));
        BinaryMessenger.Reply unknownUid = connect("VSTA409999ABCDE", "pw");
        assertEquals(asList("error", "5"), asList(unknownUid.kind, unknownUid.code));
        assertTrue(connect("VSTA400003ABCDE", "pw").kind.equals("success"));

        // The library reports the connection twice before the main thread answers.
        dart.call("setParams", map("did", "VSTA400003ABCDE", "user", "admin", "pass", "pw"));
        // start is sent raw so its reply stays pending while two ONLINE messages for channel 0 are
        // pushed into the controller by hand.
        BinaryMessenger.Reply twice = dart.messenger.call("cn.valririo.xundian/ip_camera", "start", null);
        IPCameraController.getInstance().onMessage("VSTA400003ABCDE", 0, NativeCaller.ONLINE);
        IPCameraController.getInstance().onMessage("VSTA400003ABCDE", 0, NativeCaller.ONLINE);
        // Dart.idle lets the queued main-thread work run. The single start reply must then read
        // success, with no error from the second report.
        Dart.idle();
        assertEquals("success", twice.kind);
    }
}
