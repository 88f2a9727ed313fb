/*
 * Installs one method-channel handler that serves only "log". The level letter picks an
 * android.util.Log priority, and the line goes out through Log.println with the caller's tag and
 * message.
 */
package cn.valririo.xundian;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

/**
 * Writes Dart's log lines to logcat. The "log" call carries tag, level (v, d, i, w or e) and
 * message; any other level is written as info.
 */
public class LogcatPlugin {
    public static void setup(MethodChannel channel) {
        channel.setMethodCallHandler((call, result) -> {
            // Any other method name answers notImplemented, so Dart sees the call as unhandled
            // rather than failed.
            if (!"log".equals(call.method)) {
                result.notImplemented();
                return;
            }
            String level = call.argument("level");
            int priority;
            // A switch on a null String throws NullPointerException, so a missing level becomes an
            // empty string and ends at the info default, as "i" also does.
            switch (level == null ? "" : level) {
                case "v":
                    priority = Log.VERBOSE;
                    break;
                case "d":
                    priority = Log.DEBUG;
                    break;
                case "w":
                    priority = Log.WARN;
                    break;
                case "e":
                    priority = Log.ERROR;
                    break;
                default:
                    priority = Log.INFO;
            }
            Log.println(priority, call.argument("tag"), call.argument("message"));
            result.success(null);
        });
    }
}
