/*
 * Keeps a static reference to the running application for callers without a Context,
 * pre-initialises Umeng at startup, and runs full UMengPlugin init only on a stored flag.
 * getApplication returns null and getSharedContext throws before onCreate has run.
 */
package cn.valririo.xundian;

import android.content.Context;

import cn.valririo.xundian.umeng.UMengPlugin;

import io.flutter.app.FlutterApplication;

public class MainApplication extends FlutterApplication {
    private static MainApplication mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        //UMENG

        System.out.println("MainApplication onCreate");
        SharedPreferencesHelper shelper = new SharedPreferencesHelper(this, "umeng");
        com.umeng.commonsdk.UMConfigure.setLogEnabled(true);
        com.umeng.commonsdk.UMConfigure.preInit(this.getApplicationContext(), AppConfig.UMENG_APP_KEY, "Umeng");
        // A missing key reads as the empty default, so full init runs only when "uminit" holds
        // "1".
        if (shelper.getSharedPreference("uminit", "").equals("1")) {
            UMengPlugin.getInstance().init();
        }
    }

    public static Context getSharedContext() {
        return mInstance.getApplicationContext();
    }

    public static MainApplication getApplication() {
        return mInstance;
    }
}
