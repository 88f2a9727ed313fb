// Stand-in for the UMeng push SDK (a service, not rebuilt): it keeps what it is given and sends
// nothing; a registration answers with a device token of this app's install.
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private int appStarts;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void onAppStart() {
        appStarts++;
    }

    public int getAppStarts() {
        return appStarts;
    }

    public void register(UPushRegisterCallback callback) {
        // The callback runs before register returns, on the caller's thread; the UMeng SDK answers
        // later, after it has registered with its servers.
        callback.onSuccess(UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString());
    }
}
