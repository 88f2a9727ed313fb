// Stand-in for the RapidKit native libraries: PersistentChannel's natives, the app's standing
// connection to the cloud. connect and disconnect move its state, reported with a reason; while it
// is connected, the cloud's messages for its devices (deliver) arrive through onMessageReceived.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.PersistentChannel;
import com.brirolin.ai.rapid.kit.PersistentChannelState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PersistentChannel.class)
public class ShadowPersistentChannel {
    private static final int DISCONNECTED = PersistentChannelState.DISCONNECTED.getValue();
    private static final int CONNECTING = PersistentChannelState.CONNECTING.getValue();
    private static final int CONNECTED = PersistentChannelState.CONNECTED.getValue();

    private static int state = DISCONNECTED;
    private static volatile boolean reporting, delivering;

    /** The cloud sends a message about a device it knows; false when it can't reach the app now. */
    public static synchronized boolean deliver(String deviceId, String messageName, String payload) {
        if (state != CONNECTED || !delivering || RapidCloud.device(deviceId) == null) {
            return false;
        }
        DevicePipe.THREAD.execute(() -> ReflectionHelpers.callStaticMethod(PersistentChannel.class, "onMessageReceived",
                ClassParameter.from(String.class, messageName), ClassParameter.from(String.class, payload)));
        return true;
    }

    @Implementation
    protected void nativeConnect() {
        synchronized (ShadowPersistentChannel.class) {
            if (state != DISCONNECTED) {
                return;
            }
            moveTo(CONNECTING, "connecting");
        }
        DevicePipe.THREAD.execute(() -> {
            synchronized (ShadowPersistentChannel.class) {
                if (state == CONNECTING) {
                    moveTo(CONNECTED, "connected");
                }
            }
        });
    }

    @Implementation
    protected void nativeDisconnect() {
        synchronized (ShadowPersistentChannel.class) {
            if (state != DISCONNECTED) {
                moveTo(DISCONNECTED, "disconnected by the app");
            }
        }
    }

    @Implementation
    protected int nativeCurrentState() {
        synchronized (ShadowPersistentChannel.class) {
            return state;
        }
    }

    @Implementation
    protected void nativeSetStateCallback(boolean enabled) {
        reporting = enabled;
    }

    @Implementation
    protected void nativeSetMessageCallback(boolean enabled) {
        delivering = enabled;
    }

    private static void moveTo(int next, String reason) {
        state = next;
        DevicePipe.THREAD.execute(() -> {
            if (reporting) {
                ReflectionHelpers.callStaticMethod(PersistentChannel.class, "onStateChanged",
                        ClassParameter.from(int.class, next), ClassParameter.from(String.class, reason));
            }
        });
    }
}
