// Stand-in for the RapidKit native libraries: LanDiscovery's natives. A scanner finds, while it is
// started, the stand-in devices on the local network that are switched on; nothing goes on a network.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.LanDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashSet;
import java.util.Set;

@Implements(LanDiscovery.class)
public class ShadowLanDiscovery {
    private static final class Scanner {
        volatile boolean scanning;
        final Set<String> found = new LinkedHashSet<>();
    }

    @Implementation
    protected long nativeCreate() {
        return Handles.put(new Scanner());
    }

    @Implementation
    protected void nativeStart(long scannerPtr) {
        Scanner scanner = Handles.get(scannerPtr, Scanner.class);
        if (scanner != null) {
            scanner.scanning = true;
        }
    }

    @Implementation
    protected void nativeStop(long scannerPtr) {
        Scanner scanner = Handles.get(scannerPtr, Scanner.class);
        if (scanner != null) {
            scanner.scanning = false;
        }
    }

    @Implementation
    protected String nativeFoundDevices(long scannerPtr) {
        Scanner scanner = Handles.get(scannerPtr, Scanner.class);
        if (scanner == null) {
            return null;
        }
        synchronized (scanner) {
            if (scanner.scanning) {
                scanner.found.addAll(RapidDevice.onLocalNetwork());
            }
            return String.join(" ", scanner.found);
        }
    }

    @Implementation
    protected void nativeDestroy(long scannerPtr) {
        Handles.remove(scannerPtr);
    }
}
