// Stand-in for the RapidKit native libraries: Instruct's natives. A request goes over the Instruct's
// pipe to the device, whose {"code", "data"} comes back through onNativeResponse; a device that
// doesn't answer times out after Pipe.instruct's default time. External data is switched per pipe.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.Instruct;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Instruct.class)
public class ShadowInstruct {
    private static final int TIMEOUT_SECONDS = 5;

    @RealObject
    private Instruct real;
    private long pipePtr;

    @Implementation
    protected long nativeCreate(long pipePtr) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe == null) {
            return 0;
        }
        this.pipePtr = pipePtr;
        pipe.instructs.add(real);
        return Handles.put(this);
    }

    @Implementation
    protected void nativeRelease(long instructPtr) {
        Handles.remove(instructPtr);
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe != null) {
            pipe.instructs.remove(real);
        }
    }

    @Implementation
    protected void nativeRequest(long instructPtr, String name, String params) {
        ShadowInstruct instruct = Handles.get(instructPtr, ShadowInstruct.class);
        DevicePipe.send(instruct == null ? 0 : instruct.pipePtr, TIMEOUT_SECONDS, (code, device) ->
                real.onNativeResponse(device == null ? "{\"code\":" + code + "}" : device.handle(name, params)));
    }

    @Implementation
    protected void nativeSetExternalDataListener(long pipePtr, boolean enabled) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        if (pipe != null) {
            pipe.externalData = enabled;
        }
    }
}
