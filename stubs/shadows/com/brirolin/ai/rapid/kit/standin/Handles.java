// Part of the stand-in for the RapidKit native libraries (RapidKit, RapidCore, RapidSDL,
// RapidMedia): a native handle is a number that maps to one of the stand-in's objects.
package com.brirolin.ai.rapid.kit.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Handles {
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x1000);

    private Handles() {
    }

    public static long put(Object object) {
        long handle = NEXT.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    /** The object behind a handle, or null for 0, a freed handle or one of another type. */
    public static <T> T get(long handle, Class<T> type) {
        Object object = OBJECTS.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static Object remove(long handle) {
        return OBJECTS.remove(handle);
    }
}
