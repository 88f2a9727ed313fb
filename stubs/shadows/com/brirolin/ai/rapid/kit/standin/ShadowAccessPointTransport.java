// Stand-in for the RapidKit native libraries: how AccessPointTransport's native side knows the
// transport it reports to. Its natives are the companion's and are handed no transport, so the
// transport is noted while its constructor, which calls nativeCreate, runs.
package com.brirolin.ai.rapid.kit.standin;

import android.content.Context;

import com.brirolin.ai.rapid.kit.binding.AccessPointTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AccessPointTransport.class)
public class ShadowAccessPointTransport {
    private static final ThreadLocal<AccessPointTransport> BUILDING = new ThreadLocal<>();

    @RealObject
    private AccessPointTransport real;

    /** The transport whose constructor runs on this thread, or null. */
    static AccessPointTransport building() {
        return BUILDING.get();
    }

    @Implementation
    protected void __constructor__(Context context) {
        BUILDING.set(real);
        try {
            Shadow.invokeConstructor(AccessPointTransport.class, real, ClassParameter.from(Context.class, context));
        } finally {
            BUILDING.remove();
        }
    }
}
