/*
 * Passes Dart's consent call to the UMeng SDK. The channel handler stores the consent flag and
 * then runs init, which configures UMConfigure with the app key and message secret and registers
 * the device with PushAgent. One shared instance is reached through getInstance.
 */
package cn.valririo.xundian.umeng;

import android.content.Context;
import android.util.Log;

import cn.valririo.xundian.AppConfig;
import cn.valririo.xundian.MainApplication;
import cn.valririo.xundian.SharedPreferencesHelper;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UPushRegisterCallback;

import io.flutter.plugin.common.MethodChannel;

/**
 * Takes the user's consent from Dart. "init" stores "uminit" = "1" in the "umeng" preferences,
 * which MainApplication reads at the next start, and completes the UMeng start that preInit began.
 */
public class UMengPlugin {
    private static final String TAG = "UMengPlugin";
    private static UMengPlugin instance;

    /**
     * Creates the instance on first use; synchronized so two threads asking at once still get the
     * same object.
     */
    public static synchronized UMengPlugin getInstance() {
        if (instance == null) {
            instance = new UMengPlugin();
        }
        return instance;
    }

    public void setup(MethodChannel channel) {
        channel.setMethodCallHandler((call, result) -> {
            if (!"init".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // The flag is written before init runs, so the consent is stored even if init throws
            // and no reply reaches Dart.
            new SharedPreferencesHelper(MainApplication.getSharedContext(), "umeng").put("uminit", "1");
            init();
            result.success(null);
        });
    }

    public void init() {
        Context context = MainApplication.getSharedContext();
        UMConfigure.init(context, AppConfig.UMENG_APP_KEY, "Umeng", UMConfigure.DEVICE_TYPE_PHONE,
                AppConfig.UMENG_MESSAGE_SECRET);
        // Both callbacks only log; the device token is neither kept nor returned, and nothing here
        // waits on them.
        PushAgent.getInstance(context).register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i(TAG, "push registered " + deviceToken);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                Log.e(TAG, "push registration failed " + errorCode + " " + errorMessage);
            }
        });
    }
}
