// Stand-in for the RapidKit native libraries: Core's natives. initialize answers 1 as native does
// and keeps what it was given; the getters answer what this stand-in is and what it was given. The
// natives log into the folder initialize was handed.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.Core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

@Implements(Core.class)
public class ShadowCore {
    public static final String VERSION_NAME = "1.0.0-standin";
    public static final String BUILD_ID = "standin";
    public static final String COMMIT_HASH = "0000000";

    private static volatile String appId = "";
    private static volatile String packageName = "";
    private static volatile String loggingDirectory;

    /** The log folder initialize was handed, or null before initialize. */
    public static String loggingDirectory() {
        return loggingDirectory;
    }

    /** Appends a line to the native log, once initialize has handed over its folder. */
    static synchronized void log(String line) {
        if (loggingDirectory == null) {
            return;
        }
        try (Writer writer = new FileWriter(loggingDirectory + "/rapid.log", true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            // A log folder that is gone loses the line, as a native log would.
        }
    }

    @Implementation
    protected int nativeCoreInitialize(String appId, String packageName, String platform, String language,
                                       int environment, String loggingCacheDirectory, int consoleLogging) {
        if (appId.isEmpty() || packageName.isEmpty()) {
            return 0;
        }
        ShadowCore.appId = appId;
        ShadowCore.packageName = packageName;
        loggingDirectory = loggingCacheDirectory;
        log("initialize " + appId + " " + packageName + " " + platform + " " + language + " environment " + environment);
        return 1;
    }

    @Implementation
    protected String nativeVersionName() {
        return VERSION_NAME;
    }

    @Implementation
    protected String nativeBuildId() {
        return BUILD_ID;
    }

    @Implementation
    protected String nativeCommitHash() {
        return COMMIT_HASH;
    }

    @Implementation
    protected String nativeAppId() {
        return appId;
    }

    @Implementation
    protected String nativePackageName() {
        return packageName;
    }
}
