// Stand-in for the RapidKit native libraries: Assistant's natives. A debugging code lets another
// phone sign in to the session that created it; the log folder (rapid_logging) is zipped for an
// upload to the cloud stand-in or an export beside the folder.
package com.brirolin.ai.rapid.kit.standin;

import com.brirolin.ai.rapid.kit.Assistant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@Implements(Assistant.class)
public class ShadowAssistant {
    private static int exports;

    /** The log folder zipped, or null without one. */
    private static byte[] zipLogs() {
        String directory = ShadowCore.loggingDirectory();
        File[] files = directory == null ? null : new File(directory).listFiles();
        if (files == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    @Implementation
    protected String nativeCreateDebuggingCode() {
        try {
            return RapidCloud.createDebuggingCode(ShadowAuthenticate.token());
        } catch (RapidCloud.Failure failure) {
            return null;
        }
    }

    @Implementation(methodName = "nativeApplyDebuggingCode$xundian")
    protected long nativeApplyDebuggingCode(String code) {
        return ShadowAuthenticate.signIn(() -> RapidCloud.applyDebuggingCode(code));
    }

    @Implementation(methodName = "nativeUploadLogging$xundian")
    protected String nativeUploadLogging() {
        byte[] zip = zipLogs();
        return zip == null ? null : "/app-log/" + RapidCloud.uploadLogs(ShadowAuthenticate.token(), zip) + ".zip";
    }

    @Implementation
    protected synchronized String nativeExportLogging() {
        byte[] zip = zipLogs();
        if (zip == null) {
            return "";
        }
        File export = new File(new File(ShadowCore.loggingDirectory()).getParentFile(), "rapid_logging_export_" + (++exports) + ".zip");
        try (OutputStream out = new FileOutputStream(export)) {
            out.write(zip);
        } catch (IOException e) {
            return "";
        }
        return export.getAbsolutePath();
    }
}
