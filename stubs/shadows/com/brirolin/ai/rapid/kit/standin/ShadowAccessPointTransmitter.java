// Stand-in for the RapidKit native libraries: AccessPointTransport's companion natives, the
// transmitter that sends the binding profile to a camera's access point. Nothing goes on a real
// network: once a second it hands the profile to the camera stand-in whose access point hears the
// broadcast address set last, and reports through the onStateChanged of the transport that
// nativeSetStateFunc handed it, on the stand-in's thread: 0 once a camera took it, ERROR_TIMEOUT
// when none did within SENDS tries.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.binding.AccessPointTransport;
import com.brirolin.ai.rapid.kit.binding.AccessPointTransportError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.brirolin.ai.rapid.kit.binding.AccessPointTransport$Companion")
public class ShadowAccessPointTransmitter {
    public static final int SENDS = 30;
    private static volatile String broadcastAddress = "0.0.0.0";

    private static final class Transmitter {
        volatile AccessPointTransport transport;
        volatile String profile;
        ScheduledFuture<?> sending;
        int sent;

        synchronized void start(String address) {
            stop();
            sent = 0;
            sending = DevicePipe.THREAD.scheduleWithFixedDelay(() -> send(address), 0, 1, TimeUnit.SECONDS);
        }

        private synchronized void send(String address) {
            if (sending == null) {
                return;
            }
            boolean taken = profile != null && ProvisioningCamera.broadcast(address, profile);
            if (taken || ++sent >= SENDS) {
                stop();
                if (transport != null) {
                    transport.onStateChanged(taken ? 0 : AccessPointTransportError.ERROR_TIMEOUT);
                }
            }
        }

        synchronized void stop() {
            if (sending != null) {
                sending.cancel(false);
                sending = null;
            }
        }
    }

    /** nativeSetStateFunc: the transmitter reports to transport from now on. */
    static void reportTo(long transmitterPtr, AccessPointTransport transport) {
        Transmitter transmitter = Handles.get(transmitterPtr, Transmitter.class);
        if (transmitter != null) {
            transmitter.transport = transport;
        }
    }

    @Implementation
    protected long nativeCreate() {
        return Handles.put(new Transmitter());
    }

    @Implementation
    protected void nativeFree(long transmitterPtr) {
        Object transmitter = Handles.remove(transmitterPtr);
        if (transmitter instanceof Transmitter) {
            ((Transmitter) transmitter).stop();
        }
    }

    @Implementation
    protected void nativePrepare(long transmitterPtr, String ssid, String password, String bindToken) {
        Transmitter transmitter = Handles.get(transmitterPtr, Transmitter.class);
        if (transmitter != null) {
            transmitter.profile = ShadowBindingService.profile(ssid, password, bindToken);
        }
    }

    @Implementation
    protected void nativeSetBroadcastAddress(String address) {
        broadcastAddress = address;
    }

    @Implementation
    protected void nativeStart(long transmitterPtr) {
        Transmitter transmitter = Handles.get(transmitterPtr, Transmitter.class);
        if (transmitter != null) {
            transmitter.start(broadcastAddress);
        }
    }

    @Implementation
    protected void nativeStop(long transmitterPtr) {
        Transmitter transmitter = Handles.get(transmitterPtr, Transmitter.class);
        if (transmitter != null) {
            transmitter.stop();
        }
    }
}
