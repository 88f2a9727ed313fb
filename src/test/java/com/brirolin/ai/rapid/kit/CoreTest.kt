/*
 * Checks the kit's Core start-up, the Assistant's hand-over of the session and logs, and crash
 * handling, under Robolectric. initialize comes first in every test, because the later calls read
 * its app id and write to the log file under the cache dir. exportLogs zips that log file as
 * rapid.log. The crash test swaps the JVM-wide default uncaught-exception handler and restores it
 * in finally, so later tests keep the handler they started with.
 */
package com.brirolin.ai.rapid.kit

import android.app.Activity
import android.os.Looper
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.ShadowCore
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Messages that ShadowLog caught for a tag, in the order they were logged.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun initializeAnswersWhatItWasGivenAndLogsTheLifecycle() {
        // Each test has its own Application, as a new process would have.
        ReflectionHelpers.setStaticField(Core::class.java, "lifecycleLoggingInstalled", false)
        assertFalse(Core.initialize(app, "", "cn.valririo.xundian"))
        // A call with app-1 returns true. Its values and the build info then show up on Core.
        assertTrue(Core.initialize(app, "app-1", "cn.valririo.xundian", "en"))
        assertEquals(
            listOf("app-1", "cn.valririo.xundian", ShadowCore.VERSION_NAME, ShadowCore.BUILD_ID, ShadowCore.COMMIT_HASH),
            listOf(Core.appId, Core.packageName, Core.versionName, Core.buildId, Core.commitHash)
        )
        // The log file records the initialize call with the platform and the language given.
        assertTrue(File(app.cacheDir, "rapid_logging/rapid.log").readText().contains("initialize app-1 cn.valririo.xundian android en"))

        // Taking one activity through create, resume, pause and stop must log each lifecycle event
        // below under _RapidKitCore_.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        val lifecycle = logs("_RapidKitCore_").joinToString("\n")
        for (event in listOf("installed", "activity_created", "app_foreground", "activity_resumed", "activity_stopped", "app_background")) {
            assertTrue(event, lifecycle.contains(event))
        }
        Logging.w("T", "careful")
        // Logging.w also reaches the platform log under its own tag.
        assertEquals(listOf("careful"), logs("T"))
    }

    @Test
    fun assistantHandsOverTheSessionAndTheLogs() {
        RapidCloud.reset()
        Core.initialize(app, "app-1", "cn.valririo.xundian")
        assertEquals("", Assistant.createDebuggingCode())
        // Signing in gives the userId. A token RapidCloud never issued is refused with
        // UNAUTHORIZED.
        val userId = Authenticate.configure(signIn("dana@example.com")).userId
        val forged = Authenticate.configure("forged")
        assertEquals(listOf(false, RapidCloud.UNAUTHORIZED), listOf(forged.success, forged.code))

        // The code made from the signed-in session, applied back, yields the same userId, and an
        // unknown code answers NOT_FOUND.
        val code = Assistant.createDebuggingCode()
        val applied = call { Assistant.applyDebuggingCode(code) }
        assertEquals(listOf(true, userId), listOf(applied.success, applied.userId))
        assertEquals(RapidCloud.NOT_FOUND, call { Assistant.applyDebuggingCode("WRONG") }.code)

        var upload: Resp<String>? = null
        // The callback must run on the main looper. waitUntil polls until it has run.
        Assistant.uploadLogs { upload = it; assertSame(Looper.getMainLooper(), Looper.myLooper()) }
        waitUntil { upload != null }
        assertTrue(upload!!.success)
        assertFalse(upload!!.data!!.contains("/app-log/") || upload!!.data!!.endsWith(".zip"))
        // The export must contain the HTTP login line, which shows that network calls are logged
        // as well.
        ZipFile(Assistant.exportLogs()).use {
            assertTrue(String(it.getInputStream(it.getEntry("rapid.log")).readBytes()).contains("http POST /v2/user/login -> 0"))
        }
    }

    @Test
    fun crashHandlerHandsTheCrashOnToThePreviousHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        // A recording handler is set first, so it is the one CrashHandler.install finds and must
        // pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
        try {
            Core.initialize(app, "app-1", "cn.valririo.xundian")
            CrashHandler.install(app)
            val crash = IllegalStateException("boom", RuntimeException("cause"))
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            // The previous handler gets exactly this throwable, once.
            assertEquals(listOf<Throwable>(crash), seen)
            // The logged line names the root cause, not the outer IllegalStateException.
            assertTrue(logs("RapidKitCrash").contains("[java_crash] java.lang.RuntimeException: cause"))
            // Into RAPID logging too, where exportLogs finds the crash and Logging's own lines.
            Logging.i("T", "after the crash")
            val exported = ZipFile(Assistant.exportLogs()).use { String(it.getInputStream(it.getEntry("rapid.log")).readBytes()) }
            assertTrue(exported.contains("E RapidKitCrash [java_crash] java.lang.RuntimeException: cause\n"))
            assertTrue(exported.contains("I T after the crash\n"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
