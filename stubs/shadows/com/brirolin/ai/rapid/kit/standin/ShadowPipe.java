// Stand-in for the RapidKit native libraries: Pipe's natives. A pipe's native side is a DevicePipe;
// establish reaches the device only with a token prepared for it, and in LAN mode only on the local
// network; instruct carries standard requests (RapidDevice.STANDARD_INSTRUCT) to the device.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.Instruct;
import com.brirolin.ai.rapid.kit.Pipe;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@Implements(Pipe.class)
public class ShadowPipe {
    @RealObject
    private Pipe real;

    /** Asks the platform for the device's token: it has one for the devices it knows. */
    @Implementation
    public static void prepareToken(String deviceId) {
        RapidDevice device = RapidDevice.of(deviceId);
        if (device != null) {
            device.tokenPrepared = true;
        }
    }

    @Implementation
    protected long nativeCreate(String deviceId) {
        return Handles.put(new DevicePipe(deviceId, real));
    }

    @Implementation
    protected void nativeDestroy(long pipePtr) {
        Object pipe = Handles.remove(pipePtr);
        if (pipe instanceof DevicePipe) {
            ((DevicePipe) pipe).destroy();
        }
    }

    @Implementation
    protected void nativeSetStatusCallback(long pipePtr) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe != null) {
            pipe.reporting = true;
        }
    }

    @Implementation
    protected void nativeEstablish(long pipePtr) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe != null) {
            pipe.establish();
        }
    }

    @Implementation
    protected void nativeAbolish(long pipePtr) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe != null) {
            pipe.abolish();
        }
    }

    @Implementation
    protected int nativeGetStatus(long pipePtr) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        return pipe == null ? 0 : pipe.state();
    }

    @Implementation
    protected void nativeEnableLanMode(long pipePtr, int enable) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe != null) {
            pipe.lanMode = enable != 0;
        }
    }

    @Implementation
    protected void nativeSetTransportMode(long pipePtr, int mode) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe != null) {
            pipe.transportMode = mode;
        }
    }

    @Implementation
    protected void nativeInstructRequest(long pipePtr, int id, byte[] buffer, int timeoutSeconds,
                                         Function2<Integer, byte[], Unit> callback) {
        DevicePipe.send(pipePtr, timeoutSeconds, (code, device) -> {
            if (code != Instruct.RAPID_Core_InstructState_RESPONSE_SUCCESS) {
                callback.invoke(code, null);
            } else if (id != RapidDevice.STANDARD_INSTRUCT) {
                callback.invoke(Instruct.RAPID_Core_InstructState_DEVICE_UNSUPPORT_CMD, null);
            } else {
                callback.invoke(code, device.handle(buffer));
            }
        });
    }
}
