// Part of the stand-in for the RapidKit native libraries: the native side of a Pipe, the app's link
// to one device. Its state moves as native's does and is reported, like every answer of the
// stand-in, on the stand-in's own thread. Media stand-ins find it from a pipe's native pointer.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.Instruct;
import com.brirolin.ai.rapid.kit.Pipe;
import com.brirolin.ai.rapid.kit.PipeState;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class DevicePipe {
    /** The thread the stand-in answers and reports on, in the order things happened. */
    static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "rapid-standin");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<DevicePipe> LIVE = ConcurrentHashMap.newKeySet();
    private static final int ATTEMPTING = PipeState.ATTEMPTING.getValue();
    private static final int ESTABLISHED = PipeState.ESTABLISHED.getValue();
    private static final int ABOLISHED = PipeState.ABOLISHED.getValue();

    private final String deviceId;
    private final Pipe pipe;
    private volatile int state = PipeState.UNDEFINED.getValue();
    volatile boolean reporting, lanMode, externalData;
    volatile int transportMode;
    /** The Instructs made on this pipe: they receive the device's external data. */
    final List<Instruct> instructs = new CopyOnWriteArrayList<>();

    DevicePipe(String deviceId, Pipe pipe) {
        this.deviceId = deviceId;
        this.pipe = pipe;
        LIVE.add(this);
    }

    /** The pipe behind a Pipe's native pointer, or null for 0 or a destroyed pipe. */
    public static DevicePipe of(long handle) {
        return Handles.get(handle, DevicePipe.class);
    }

    public String deviceId() {
        return deviceId;
    }

    public boolean isEstablished() {
        return state == ESTABLISHED;
    }

    /** The device at the other end, or null when the cloud doesn't know it. */
    public RapidDevice device() {
        return RapidDevice.of(deviceId);
    }

    public boolean lanMode() {
        return lanMode;
    }

    public int transportMode() {
        return transportMode;
    }

    int state() {
        return state;
    }

    synchronized void establish() {
        if (state == ATTEMPTING || state == ESTABLISHED) {
            return;
        }
        moveTo(ATTEMPTING);
        THREAD.execute(() -> {
            synchronized (this) {
                if (state == ATTEMPTING) {
                    RapidDevice device = device();
                    moveTo(device == null || !device.tokenPrepared ? PipeState.TOKEN_NOT_AVAILABLE.getValue()
                            : !device.online() || lanMode && !device.onLan ? PipeState.FAILED.getValue() : ESTABLISHED);
                }
            }
        });
    }

    synchronized void abolish() {
        if (state == ATTEMPTING || state == ESTABLISHED) {
            moveTo(ABOLISHED);
        }
    }

    synchronized void destroy() {
        reporting = false;
        externalData = false;
        state = ABOLISHED;
        LIVE.remove(this);
    }

    private void moveTo(int next) {
        state = next;
        THREAD.execute(() -> {
            if (reporting) {
                ReflectionHelpers.callInstanceMethod(pipe, "onStatusChanged", ClassParameter.from(int.class, next));
            }
        });
    }

    /**
     * Carries a request over the pipe behind handle: answer gets, once, SUCCESS with the device, or
     * TRANSPORT_UNAVAILABLE when the pipe isn't established, or RESPONSE_TIMEOUT after timeoutSeconds
     * when the device doesn't answer.
     */
    static void send(long handle, int timeoutSeconds, BiConsumer<Integer, RapidDevice> answer) {
        DevicePipe pipe = of(handle);
        THREAD.execute(() -> {
            RapidDevice device = pipe == null ? null : pipe.device();
            if (pipe == null || !pipe.isEstablished()) {
                answer.accept(Instruct.RAPID_Core_InstructState_TRANSPORT_UNAVAILABLE, null);
            } else if (device == null || !device.online()) {
                THREAD.schedule(() -> answer.accept(Instruct.RAPID_Core_InstructState_RESPONSE_TIMEOUT, null),
                        timeoutSeconds, TimeUnit.SECONDS);
            } else {
                answer.accept(Instruct.RAPID_Core_InstructState_RESPONSE_SUCCESS, device);
            }
        });
    }

    static void push(RapidDevice device, int type, int value, byte[] data) {
        for (DevicePipe pipe : LIVE) {
            if (pipe.externalData && pipe.isEstablished() && pipe.deviceId.equals(device.id())) {
                for (Instruct instruct : pipe.instructs) {
                    THREAD.execute(() -> instruct.onExternalData(type, value, data));
                }
            }
        }
    }
}
