// Stand-in for the RapidKit cloud server (a server that commands other machines, not rebuilt):
// in memory, no network. It knows the devices that exist and answers the SDK's requests from what
// it was sent before.
package com.brirolin.ai.rapid.kit.standin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RapidCloud {
    /** A device the cloud knows. */
    public static final class Device {
        public final String id;
        public volatile String name;
        public volatile boolean online = true;

        Device(String id) {
            this.id = id;
            this.name = id;
        }
    }

    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();

    private RapidCloud() {
    }

    /** Forgets everything: each test starts from an empty cloud. */
    public static synchronized void reset() {
        DEVICES.clear();
    }

    /** A device that has been made and switched on, known to the cloud but bound to no account. */
    public static synchronized Device addDevice(String id) {
        return DEVICES.computeIfAbsent(id, Device::new);
    }

    /** The device with this id, or null when the cloud doesn't know it. */
    public static synchronized Device device(String id) {
        return DEVICES.get(id);
    }
}
