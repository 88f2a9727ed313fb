// Stand-in for the RapidKit native libraries: AccessPointTransport's own native, which hands the
// transmitter the transport it reports to.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.binding.AccessPointTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AccessPointTransport.class)
public class ShadowAccessPointTransport {
    @RealObject
    private AccessPointTransport real;

    @Implementation
    protected void nativeSetStateFunc(long transmitterPtr) {
        ShadowAccessPointTransmitter.reportTo(transmitterPtr, real);
    }
}
