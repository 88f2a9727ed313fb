// Part of the stand-in for the RapidKit native libraries: how the media stand-ins see a device at
// the other end of a pipe (the device stand-in RapidDevice): whether it is reachable, its camera's
// channels and its settings.
package com.brirolin.ai.rapid.kit.standin;

import org.json.JSONException;
import org.json.JSONObject;

final class Camera {
    private Camera() {
    }

    /** The device at the other end of the pipe while the pipe is established and the device on. */
    static RapidDevice connected(long pipePtr) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        RapidDevice device = pipe == null || !pipe.isEstablished() ? null : pipe.device();
        return device != null && device.online() ? device : null;
    }

    /** The camera's channels (lenses) of the device at the other end of the pipe, 1 when unknown. */
    static int channels(long pipePtr) {
        DevicePipe pipe = DevicePipe.of(pipePtr);
        RapidDevice device = pipe == null ? null : pipe.device();
        return device == null ? 1 : Math.max(1, setting(device, "abilities", "feature", "channels", 1));
    }

    /** A number the device answers to a get command: key of its data, or of the object in it. */
    static int setting(RapidDevice device, String command, String object, String key, int otherwise) {
        try {
            JSONObject data = new JSONObject(device.handle(command, "")).getJSONObject("data");
            return (object == null ? data : data.getJSONObject(object)).optInt(key, otherwise);
        } catch (JSONException e) {
            return otherwise;
        }
    }
}
