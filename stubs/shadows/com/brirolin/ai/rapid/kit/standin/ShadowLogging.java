// Stand-in for the RapidKit native libraries: Logging's native. A line goes to logcat and, once
// Core's initialize has handed over the log folder, into the native log there as well.
package com.brirolin.ai.rapid.kit.standin;

import android.util.Log;

import com.brirolin.ai.rapid.kit.Logging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Logging.class)
public class ShadowLogging {
    @Implementation
    protected void nativeLog(int level, String tag, String message) {
        Log.println(level, tag, message);
        ShadowCore.log("VDIWE".charAt(level - Log.VERBOSE) + " " + tag + " " + message);
    }
}
