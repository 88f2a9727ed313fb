/*
 * Checks after one MainActivity start that exactly the expected method channels, event channel and
 * platform view types are registered, and that MainApplication exists. Adding or dropping a
 * channel or view type means updating these lists.
 */
package cn.valririo.xundian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersEveryChannelAndViewType() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();

        // Set.equals compares membership only, so the TreeSet matches whatever set type the
        // messenger returns. Order does not matter, but any extra or missing name fails.
        assertEquals(new TreeSet<>(Arrays.asList(
                "cn.valririo.xundian/ip_camera",
                "cn.valririo.xundian/logcat",
                "cn.valririo.xundian/physical_orientation_query",
                "cn.valririo.xundian/umeng",
                "cn.valririo.xundian/video_orientation_normalizer",
                "cn.valririo.xundian/ys_camera",
                "cn.valririo.xundian/ys_camera_multi")),
                engine.getDartExecutor().getBinaryMessenger().methodChannels());
        assertEquals(new TreeSet<>(Arrays.asList("cn.valririo.xundian/physical_orientation")),
                engine.getDartExecutor().getBinaryMessenger().eventChannels());
        assertEquals(new TreeSet<>(Arrays.asList("ip_camera_view", "ys_camera_view", "ys_multi_camera_view")),
                engine.getPlatformViewsController().getRegistry().viewTypes());
        // The static application getter must be set once the start has run.
        assertTrue(MainApplication.getApplication() != null);
    }
}
