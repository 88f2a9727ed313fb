// Stand-in for the RapidKit native libraries: BindingService's native. The binding profile a device
// is provisioned with is a JSON object {"ssid", "pwd", "token"}.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.service.BindingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BindingService.class)
public class ShadowBindingService {
    /** The profile of a Wi-Fi network and a bind token. */
    public static String profile(String wifi, String pwd, String bindToken) {
        try {
            return new JSONObject().put("ssid", wifi).put("pwd", pwd).put("token", bindToken).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String nativeCreateProfile(String wifi, String pwd, String bindToken) {
        return profile(wifi, pwd, bindToken);
    }
}
