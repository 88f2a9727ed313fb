/*
 * Drives the app's start, MainActivity and its channels under Robolectric and checks what reaches
 * UMConfigure, PushAgent and ShadowLog. Starts are simulated by startApplication, which can run
 * twice in one test, so a second start sees the preferences the first one left.
 */
package cn.valririo.xundian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

/** A1, A5, A6 and A10: the start, the user's consent to UMeng, logcat, the second activity. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /** A start of the app process: a new MainApplication over the same files, UMeng not yet told anything. */
    private static void startApplication() {
        // UMConfigure keeps its keys in static fields that outlive one MainApplication, so they
        // are cleared to make each start begin from none.
        ReflectionHelpers.setStaticField(UMConfigure.class, "preInitAppKey", null);
        ReflectionHelpers.setStaticField(UMConfigure.class, "initAppKey", null);
        MainApplication application = new MainApplication();
        // Attaching to the running application's base context gives the new instance the same
        // preference files as before.
        shadowOf(application).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
        application.onCreate();
    }

    private static BinaryMessenger messenger(FlutterActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Test
    public void firstStartRunsPreInitOnlyAndTellsPushTheAppStarted() {
        startApplication();
        assertEquals(AppConfig.UMENG_APP_KEY, UMConfigure.getPreInitAppKey());
        // Without stored consent the start stops at preInit, and the init key stays unset.
        assertNull(UMConfigure.getInitAppKey());

        int appStarts = PushAgent.getInstance(RuntimeEnvironment.getApplication()).getAppStarts();
        // Setting up MainActivity must raise the push agent's start count by exactly one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(appStarts + 1, PushAgent.getInstance(RuntimeEnvironment.getApplication()).getAppStarts());
    }

    @Test
    public void consentIsStoredRunsTheFullInitAndTheNextStartRunsItByItself() {
        startApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Sends "init" on the UMeng channel, as Dart does after the user agrees.
        BinaryMessenger.Reply reply = messenger(activity).call("cn.valririo.xundian/umeng", "init", null);

        assertEquals("success", reply.kind);
        assertEquals("1", activity.getSharedPreferences("umeng", Context.MODE_PRIVATE).getString("uminit", null));
        assertEquals(AppConfig.UMENG_APP_KEY, UMConfigure.getInitAppKey());
        // The second start finds "uminit" = "1" and sets both keys with no call from Dart.
        startApplication();
        assertEquals(AppConfig.UMENG_APP_KEY, UMConfigure.getPreInitAppKey());
        assertEquals(AppConfig.UMENG_APP_KEY, UMConfigure.getInitAppKey());
    }

    @Test
    public void logcatWritesEachLevelWithItsTagAndOtherLevelsAsInfo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "x" is not a known level, so it must come out as INFO, like "i".
        String[] levels = {"v", "d", "i", "w", "e", "x"};
        int[] priorities = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.INFO};

        for (String level : levels) {
            BinaryMessenger.Reply reply = messenger(activity).call("cn.valririo.xundian/logcat", "log",
                    Map.of("tag", "dart", "level", level, "message", "line " + level));
            assertEquals("success", reply.kind);
        }

        // ShadowLog keeps the lines in write order, so index i matches levels[i].
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("dart");
        assertEquals(levels.length, logs.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(priorities[i], logs.get(i).type);
            assertEquals("line " + levels[i], logs.get(i).msg);
        }
    }

    @Test
    public void appMainActivityStartsAsAStockFlutterActivity() {
        FlutterActivity activity =
                Robolectric.buildActivity(cn.valririo.xundian_app.MainActivity.class).setup().get();
        assertNotNull(activity.getFlutterEngine());
        // This MainActivity registers no channels of its own, unlike
        // cn.valririo.xundian.MainActivity.
        assertTrue(messenger(activity).methodChannels().isEmpty());
        assertTrue(messenger(activity).eventChannels().isEmpty());
    }
}
