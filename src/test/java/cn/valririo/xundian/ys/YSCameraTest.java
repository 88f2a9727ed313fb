/*
 * Exercises the ys_camera channel and view. open sends setParams, creates the view and calls
 * start. startLive creates the view's surface only the first time, so every later live start plays
 * on a surface that already exists. Tests read back what the controller reports to Dart for the
 * unnamed player (null): phases, events and callback names, plus the EZCamera and EZPlayer state
 * it changed. Most live tests pin the retry strategy: which error codes switch stream type or
 * video level before retrying, how many attempts run, and which codes fail at once.
 */
package cn.valririo.xundian.ys;

import static cn.valririo.xundian.Dart.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.videogo.openapi.EZCamera;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valririo.xundian.Dart;

/** JOBS.md A2 through the ys_camera channel and view, then the retry strategy it rests on. */
@RunWith(RobolectricTestRunner.class)
public class YSCameraTest {
    private final Dart dart = new Dart("ys_camera");
    /**
     * view and shown last for the whole test, so shown can keep the surface from being created
     * twice.
     */
    private View view;
    private boolean shown;

    /** setParams, the view with its surface, start; validateCode "ABC" is the camera's. */
    private EZCamera open(String serial, String validateCode) {
        // The camera is always added with validate code ABC, whatever open is given, so any other
        // code makes the play fail verification.
        EZCamera camera = EZCamera.add(serial, 1, Dart.EZ_TOKEN, "ABC");
        dart.call("setParams", map("appKey", Dart.EZ_APP_KEY, "token", Dart.EZ_TOKEN, "deviceSerial", serial,
                "validateCode", validateCode, "channelNo", "1"));
        view = dart.view("ys_camera_view", 1, null);
        dart.call("start", null);
        return camera;
    }

    /** startLive: the first one before the view is shown, the others on its surface. */
    private void startLive() {
        // Marking before each start makes the phases, events and methods read afterwards cover
        // this start rather than earlier ones.
        dart.mark();
        dart.call("startLive", null);
        if (!shown) {
            Dart.surfaceCreated(view);
            shown = true;
        }
    }

    private EZCamera live(String serial) {
        EZCamera camera = open(serial, "ABC");
        startLive();
        // live waits for the playSuccess phase because the play finishes after startLive has
        // returned.
        dart.awaitPhase(null, "playSuccess");
        return camera;
    }

    @Test
    public void a2aLiveRetriesOn26106OnTheMainStreamUntilTheBudgetEnds() {
        EZCamera camera = live("A2A");
        // The first start needs a single attempt.
        assertEquals(asList("playPreparing", "playAttempt", "playSuccess"), dart.phases(null));
        assertTrue(dart.methods().contains("playSuccess"));

        // The next start meets error 26106 four times. It makes four attempts and ends in playFail
        // on the fourth, with no fourth playRetrying.
        camera.failNextRealPlays(26106, 4);
        startLive();
        dart.awaitPhase(null, "playFail");
        assertEquals(asList("playPreparing", "playAttempt", "playRetrying", "playAttempt", "playRetrying",
                "playAttempt", "playRetrying", "playAttempt", "playFail"), dart.phases(null));
        // Event 2, the first playRetrying, reports 26106, stream type 1 and the
        // switch-to-main-stream action. The retry at event 4 stays on the same stream.
        Map<String, Object> retrying = dart.events(null).get(2);
        assertEquals(asList(26106, 1, "SWITCH_TO_MAIN_STREAM_THEN_RETRY"),
                asList(retrying.get("errorCode"), retrying.get("streamType"), retrying.get("strategyAction")));
        assertEquals("RETRY_SAME_STREAM", dart.events(null).get(4).get("strategyAction"));
        // Event 7 is this start's fourth attempt, yet its attemptIndex is 5. The count carries on
        // from the first start's single attempt.
        assertEquals(5, dart.events(null).get(7).get("attemptIndex"));
        assertTrue(dart.methods().contains("playFail"));
        // Channel 1 is left at video level 2 once the retries are done.
        assertEquals(2, camera.videoLevel(1));

        dart.call("stopPlay", null);
        dart.call("stop", null);
        // After stopPlay and then stop, the camera holds no players.
        assertTrue(camera.players().isEmpty());
    }

    @Test
    public void a2bSdCardRecordsOfADayPlayBack() throws Exception {
        // Two records on different days. Only the one on 2024-05-01 falls inside the day asked
        // for.
        EZCamera camera = live("A2B").addRecord("2024-05-01 08:00:00", "2024-05-01 08:10:00")
                .addRecord("2024-05-05 09:00:00", "2024-05-05 09:30:00");
        JSONArray records = new JSONArray((String) dart.answer("getRecords", "2024-05-01 00:00:00").value);
        assertEquals(1, records.length());
        // The controller shows the times 8 hours on.
        assertEquals("2024-05-01 16:00:00", records.getJSONObject(0).getString("startTime"));
        // seq of the first listed record is the string 0.
        assertEquals("0", records.getJSONObject(0).getString("seq"));

        dart.mark();
        assertEquals("success", dart.call("startPlayback",
                map("startTime", "2024-05-01 08:00:00", "stopTime", "2024-05-01 08:10:00")).kind);
        // Since the mark, playbackSuccess is the only callback the playback start has sent.
        assertEquals(asList("playbackSuccess"), dart.methods());
        EZPlayer player = camera.players().get(0);
        dart.call("pausePlayback", true);
        assertTrue(player.isPaused());
        dart.call("pausePlayback", false);
        assertFalse(player.isPaused());
        // Speed index 3 maps to the 4x rate.
        dart.call("switchSpeed", 3);
        assertEquals(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4, player.getRate());
        // The position is the epoch millis of the time string parsed in the default zone, with
        // none of the 8-hour shift that getRecords shows.
        dart.call("seekPlayback", "2024-05-01 08:05:00");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 08:05:00").getTime(),
                player.getPosition());
        // Seeking to the stop time ends playback, which adds playbackFinish.
        dart.call("seekPlayback", "2024-05-01 08:10:00");
        assertEquals(asList("playbackSuccess", "playbackFinish"), dart.methods());
    }

    @Test
    public void a2cPtzMovesWhileAsked() {
        EZCamera camera = open("A2C", "ABC");
        dart.call("startMove", YSCameraController.DIRECTION_RIGHT);
        // Motion on channel 1 is awaited rather than read at once. It shows right while moving,
        // and stopMove clears it to null.
        Dart.await(() -> camera.motion(1) == EZConstants.EZPTZCommand.EZPTZCommandRight);
        dart.call("stopMove", YSCameraController.DIRECTION_RIGHT);
        Dart.await(() -> camera.motion(1) == null);
    }

    @Test
    public void a2dTalkMutesTheSoundUntilItStops() {
        EZPlayer player = live("A2D").players().get(0);
        assertTrue(player.isSoundOn());
        dart.mark();
        dart.call("startTalk", null);
        // Talking turns the player's sound off, and stopTalk turns it back on.
        assertTrue(player.isTalking());
        assertFalse(player.isSoundOn());
        dart.call("stopTalk", null);
        assertTrue(player.isSoundOn());
        assertEquals(asList("talkSuccess", "talkStop"), dart.methods());
        dart.call("toggleSound", false);
        assertFalse(player.isSoundOn());
    }

    @Test
    public void a2eScreenshotAndLocalRecordLeaveFiles() throws Exception {
        live("A2E");
        // A screenshot of the live stream is 640 by 360.
        assertEquals(asList(640, 360), Dart.imageSize((String) dart.answer("takeScreenshot", null).value));

        File record = new File(dart.activity.getCacheDir(), "a2e.mp4");
        assertEquals("success", dart.call("startRecord", record.getPath()).kind);
        assertEquals("success", dart.call("stopRecord", null).kind);
        // A non-empty file in the activity's cache dir shows that recording wrote data between
        // start and stop.
        assertTrue(record.length() > 0);
    }

    @Test
    public void a2fQualityRestartsTheLiveStreamAtTheLevel() {
        EZCamera camera = live("A2F");
        dart.mark();
        // switchQuality 1 answers success and sets channel 1 to level 2, after which the phases
        // read playSuccess twice.
        assertEquals("success", dart.answer("switchQuality", 1).kind);
        assertEquals(2, camera.videoLevel(1));
        assertEquals(asList("playSuccess", "playSuccess"), dart.phases(null));
        dart.call("stopPlay", null);
        // Once play has stopped, switchQuality answers error.
        assertEquals("error", dart.call("switchQuality", 0).kind);
    }

    @Test
    public void retryOn10004TogglesTheStreamOnceASession() {
        EZCamera camera = open("R10004", "ABC");
        // One 10004 failure is retried once on stream type 2 and succeeds, leaving channel 1 at
        // video level 0.
        camera.failNextRealPlays(10004, 1);
        startLive();
        dart.awaitPhase(null, "playSuccess");
        assertEquals(asList("playPreparing", "playAttempt", "playRetrying", "playAttempt", "playSuccess"), dart.phases(null));
        assertEquals("SWITCH_STREAM_THEN_RETRY", dart.events(null).get(2).get("strategyAction"));
        assertEquals(2, dart.events(null).get(4).get("streamType"));
        assertEquals(0, camera.videoLevel(1));

        // A second 10004 in the same session fails after one attempt, with no retry.
        camera.failNextRealPlays(10004, 1);
        startLive();
        assertEquals(asList("playPreparing", "playAttempt", "playFail"), dart.phases(null));
    }

    @Test
    public void retryOn396106RecoversOnTheMainStream() {
        EZCamera camera = open("R396106", "ABC");
        // One 396106 failure is retried on stream type 1, with the video level set to 2, and
        // succeeds.
        camera.failNextRealPlays(396106, 1);
        startLive();
        dart.awaitPhase(null, "playSuccess");
        assertEquals(asList("playPreparing", "playAttempt", "playRetrying", "playAttempt", "playSuccess"), dart.phases(null));
        assertEquals(1, dart.events(null).get(4).get("streamType"));
        assertEquals(2, camera.videoLevel(1));
    }

    @Test
    public void codesWithoutARuleFailAtOnce() {
        // The wrong validate code yields BAD_VERIFY_CODE in category UNKNOWN, and playFail follows
        // the first attempt with no retry. The attempt event itself carries no error code.
        open("RCODE", "wrong");
        startLive();
        List<Map<String, Object>> events = dart.events(null);
        assertEquals(asList("playPreparing", "playAttempt", "playFail"), dart.phases(null));
        assertEquals(asList(EZCamera.BAD_VERIFY_CODE, "UNKNOWN"),
                asList(events.get(2).get("errorCode"), events.get(2).get("errorCategory")));
        assertNull(events.get(1).get("errorCode"));
    }
}
