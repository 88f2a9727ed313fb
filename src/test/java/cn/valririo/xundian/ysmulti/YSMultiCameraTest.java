/*
 * Runs two players over the ys_camera_multi channel. Every call and every view's creation params
 * name a player by playerId. Per player the order is setParams, start, the view, startLive and
 * then the surface. The first test checks that sound, dispose and stop each touch one player only,
 * and that a call without playerId answers ARGUMENT_ERROR. The second checks that when a newer
 * view is made for the same player, the older view's surface and dispose are ignored.
 */
package cn.valririo.xundian.ysmulti;

import static cn.valririo.xundian.Dart.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.videogo.openapi.EZCamera;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valririo.xundian.Dart;
import io.flutter.plugin.common.BinaryMessenger;

/** JOBS.md A3 through the ys_camera_multi channel and view, then its stale view tokens. */
@RunWith(RobolectricTestRunner.class)
public class YSMultiCameraTest {
    private final Dart dart = new Dart("ys_camera_multi");

    private EZCamera setParams(String playerId, String serial) {
        // Validate code is null here.
        EZCamera camera = EZCamera.add(serial, 1, Dart.EZ_TOKEN, null);
        dart.call("setParams", map("playerId", playerId, "appKey", Dart.EZ_APP_KEY, "token", Dart.EZ_TOKEN,
                "deviceSerial", serial, "channelNo", 1));
        // start takes the playerId so the controller knows which player's parameters to start.
        dart.call("start", player(playerId));
        return camera;
    }

    private static Map<String, Object> player(String playerId) {
        return map("playerId", playerId);
    }

    @Test
    public void a3TwoPlayersLiveAtOnceAndDisposingOneLeavesTheOther() {
        EZCamera first = setParams("p1", "M1");
        EZCamera second = setParams("p2", "M2");
        // View ids 1 and 2 pair with players p1 and p2. Each player's view, live start and surface
        // come in that order.
        for (int id = 1; id <= 2; id++) {
            View view = dart.view("ys_multi_camera_view", id, player("p" + id));
            dart.call("startLive", player("p" + id));
            Dart.surfaceCreated(view);
        }
        assertEquals(asList("playPreparing", "playAttempt", "playSuccess"), dart.phases("p1"));
        assertEquals(asList("playPreparing", "playAttempt", "playSuccess"), dart.phases("p2"));
        dart.call("toggleSound", map("playerId", "p2", "enable", false));
        // Sound is switched off on p2's player only.
        assertFalse(second.players().get(0).isSoundOn());

        // Disposing p1 ends its phases with dispose and releases only M1's players. p2 keeps its
        // player and its phases stay the same.
        dart.call("dispose", player("p1"));
        assertEquals("dispose", dart.phases("p1").get(dart.phases("p1").size() - 1));
        assertTrue(first.players().isEmpty());
        assertEquals(1, second.players().size());
        assertEquals(asList("playPreparing", "playAttempt", "playSuccess"), dart.phases("p2"));

        dart.call("stopPlay", player("p2"));
        dart.call("stop", player("p2"));
        assertTrue(second.players().isEmpty());
        // A deviceSerial alone does not name a player, so the call is refused.
        BinaryMessenger.Reply reply = dart.call("startLive", map("deviceSerial", "M2"));
        assertEquals(asList("error", "ARGUMENT_ERROR"), asList(reply.kind, reply.code));
    }

    @Test
    public void aReplacedViewsSurfaceAndDisposeAreIgnored() {
        setParams("s", "MS");
        View replaced = dart.view("ys_multi_camera_view", 11, player("s"));
        View current = dart.view("ys_multi_camera_view", 12, player("s"));
        dart.call("startLive", player("s"));
        // The surface and the disposal of replaced view 11 both leave the player at playPreparing,
        // because only view 12 now drives it.
        Dart.surfaceCreated(replaced);
        dart.views.disposeView(11);
        assertEquals(asList("playPreparing"), dart.phases("s"));

        // The current view's surface alone lets the live start go on to attempt and succeed.
        Dart.surfaceCreated(current);
        assertEquals(asList("playPreparing", "playAttempt", "playSuccess"), dart.phases("s"));
    }
}
