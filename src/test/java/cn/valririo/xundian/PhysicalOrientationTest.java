/*
 * Feeds accelerometer readings through ShadowSensorManager to the listeners MainActivity registers
 * and reads what arrives on the event and query channels. A listener must exist only while the
 * activity is resumed and either a stream is being listened to or a query is pending.
 */
package cn.valririo.xundian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import io.flutter.plugin.common.BinaryMessenger;

/** A7 and A8: the orientation events and the orientation query, from the accelerometer. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalOrientationTest {
    private static final String EVENTS = "cn.valririo.xundian/physical_orientation";
    private static final String QUERY = "cn.valririo.xundian/physical_orientation_query";

    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowSensorManager sensors;
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;

    @Before
    public void setUp() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // The sensor is added before the activity is built, so the start finds an accelerometer.
        sensors.addSensor(accelerometer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** One accelerometer reading of gravity in m/s² along the device's x, y and z. */
    private void read(double x, double y, double z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {(float) x, (float) y, (float) z}).build());
    }

    @Test
    public void eventsGiveTheOrientationThenEachChangeUntilCancel() {
        BinaryMessenger.Events events = messenger.listen(EVENTS, null);
        // Lying flat gives nothing and (0, 9.8, 0) gives portraitUp. The tilted (0.5, 9.7, 1) is
        // still portraitUp and is not sent again, and gravity along x gives landscapeRight.
        read(0, 0, 9.8);
        read(0, 9.8, 0);
        read(0.5, 9.7, 1);
        read(9.8, 0, 0);
        assertEquals(Arrays.asList("portraitUp", "landscapeRight"), events.values);

        controller.pause();
        // Pausing unregisters the listener, so the next reading reaches nobody, and only the
        // reading after resume yields landscapeLeft.
        assertTrue(sensors.getListeners().isEmpty());
        read(-9.8, 0, 0);
        controller.resume();
        read(-9.8, 0, 0);
        assertEquals(Arrays.asList("portraitUp", "landscapeRight", "landscapeLeft"), events.values);

        messenger.cancel(EVENTS, null);
        assertTrue(sensors.getListeners().isEmpty());
        // After cancel, neither pausing nor resuming brings a listener back.
        controller.pause().resume();
        assertTrue(sensors.getListeners().isEmpty());
        read(0, -9.8, 0);
        assertEquals(3, events.values.size());

        BinaryMessenger.Events again = messenger.listen(EVENTS, null);
        read(-9.8, 0, 0);
        // A new stream sends the current orientation first, even though it equals the last value
        // sent to the old stream.
        assertEquals(Arrays.asList("landscapeLeft"), again.values);
    }

    @Test
    public void queryAnswersTheFirstReadingThatIsNotFlat() {
        BinaryMessenger.Reply reply = messenger.call(QUERY, "getCurrentPhysicalOrientation", null);
        read(0, 0, 9.8);
        // A flat reading leaves the query waiting.
        assertFalse(reply.answered());
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        // Resume registers the listener again because the query is still open; the answer then
        // removes it.
        controller.resume();
        read(0, -9.8, 0);
        assertEquals("portraitDown", reply.value);
        assertTrue(sensors.getListeners().isEmpty());

        assertEquals("notImplemented", messenger.call(QUERY, "getOrientation", null).kind);
        sensors.removeSensor(accelerometer);
        reply = messenger.call(QUERY, "getCurrentPhysicalOrientation", null);
        assertEquals("success", reply.kind);
        // With no accelerometer the query answers at once, with null.
        assertNull(reply.value);
    }

    @Test
    public void orientationBucketsAre90DegreesWideAndANearlyFlatDeviceHasNone() {
        int[] degrees = {0, 44, 45, 134, 135, 224, 225, 314, 315};
        String[] expected = {"portraitUp", "portraitUp", "landscapeLeft", "landscapeLeft", "portraitDown",
                "portraitDown", "landscapeRight", "landscapeRight", "portraitUp"};
        for (int i = 0; i < degrees.length; i++) {
            BinaryMessenger.Reply reply = messenger.call(QUERY, "getCurrentPhysicalOrientation", null);
            double radians = Math.toRadians(degrees[i]);
            // Gravity at angle θ in the screen plane is x = -9.8 sin θ, y = 9.8 cos θ. So 90°
            // gives (-9.8, 0), the landscapeLeft reading above, and the buckets change at 45, 135,
            // 225 and 315.
            read(-9.8 * Math.sin(radians), 9.8 * Math.cos(radians), 0);
            assertEquals(degrees[i] + "°", expected[i], reply.value);
        }

        BinaryMessenger.Reply reply = messenger.call(QUERY, "getCurrentPhysicalOrientation", null);
        // 0.99 on both x and y, about 1.40 in the plane, still counts as flat, while 1 on x alone
        // does not, so the limit is per axis at 1.
        read(0.99, -0.99, 9.7);
        assertFalse(reply.answered());
        read(1, 0, 9.7);
        assertEquals("landscapeRight", reply.value);
    }
}
