// Stand-in for the RapidKit native libraries: BleTransport's native. The profile sent over
// Bluetooth is BindingService's profile with the header a camera reads it by (ProvisioningCamera).
package com.brirolin.ai.rapid.kit.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brirolin.ai.rapid.kit.binding.BleTransport$Companion")
public class ShadowBleTransport {
    @Implementation
    protected byte[] nativeCreateProfileWithHeader(String wifi, String pwd, String bindToken) {
        return ProvisioningCamera.frame(ShadowBindingService.profile(wifi, pwd, bindToken));
    }
}
