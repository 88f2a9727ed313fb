// Stand-in for the UMeng push and analytics SDK (a service, not rebuilt): it keeps what it is given
// and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean logEnabled;
    private static String preInitAppKey;
    private static String initAppKey;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        preInitAppKey = appKey;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initAppKey = appKey;
    }

    public static String getPreInitAppKey() {
        return preInitAppKey;
    }

    public static String getInitAppKey() {
        return initAppKey;
    }
}
