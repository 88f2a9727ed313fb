// Stand-in for the RapidKit native libraries: HttpBuilder's natives. A request goes to the cloud
// stand-in (RapidCloud) with the native session's token; its reply lives behind a handle.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.HttpBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpBuilder.class)
public class ShadowHttpBuilder {
    /** The native method numbers: HttpBuilder sends its enum's ordinal. */
    private static final String[] METHODS = {"GET", "POST", "DELETE", "PATCH"};

    private static volatile String lastRequest;

    /** The last request natively sent: "METHOD path body". */
    public static String lastRequest() {
        return lastRequest;
    }

    private static RapidCloud.Reply reply(long handle) {
        RapidCloud.Reply reply = Handles.get(handle, RapidCloud.Reply.class);
        return reply != null ? reply : new RapidCloud.Reply(false, 0, "", "");
    }

    @Implementation
    protected long nativeHttpRequest(String path, int method, String contentJson) {
        lastRequest = METHODS[method] + " " + path + " " + contentJson;
        RapidCloud.Reply reply = RapidCloud.request(ShadowAuthenticate.token(), METHODS[method], path, contentJson);
        ShadowCore.log("http " + METHODS[method] + " " + path + " -> " + reply.code + " " + reply.message);
        return Handles.put(reply);
    }

    @Implementation
    protected void nativeHttpRespFree(long responsePtr) {
        Handles.remove(responsePtr);
    }

    @Implementation
    protected int nativeHttpRespGetSuccess(long responsePtr) {
        return reply(responsePtr).success ? 1 : 0;
    }

    @Implementation
    protected String nativeHttpRespGetData(long responsePtr) {
        return reply(responsePtr).data;
    }

    @Implementation
    protected String nativeHttpRespGetMessage(long responsePtr) {
        return reply(responsePtr).message;
    }

    @Implementation
    protected int nativeHttpRespGetCode(long responsePtr) {
        return reply(responsePtr).code;
    }
}
