/*
 * Builds MainActivity once and prints its registered method channels, event channels and platform
 * view types to standard output. It asserts nothing, so it passes whenever the start itself does
 * not throw.
 */
package cn.valririo.xundian;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The app's start under Robolectric, its host here: MainApplication, then MainActivity through
 * the Flutter stand-in. Prints the channels and view types it registered. Run by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // setup drives the activity through create, start and resume before anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        System.out.println("method channels: " + messenger.methodChannels());
        System.out.println("event channels:  " + messenger.eventChannels());
        System.out.println("view types:      " + engine.getPlatformViewsController().getRegistry().viewTypes());
    }
}
