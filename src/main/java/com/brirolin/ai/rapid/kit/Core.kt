/*
 * Loads four native libraries when Core is first used, then reports the native core's identity
 * values and sets it up through initialize, which passes the configuration plus a logging cache
 * path to native code. When native setup succeeds, initialize installs one activity lifecycle
 * callback on the Application. That callback logs each lifecycle event with running started and
 * resumed counts and a foreground flag. The lock, the installed flag and the stored callback
 * instance make sure the callback is registered only once. Later calls can still feed it the
 * current activity.
 */
package com.brirolin.ai.rapid.kit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.io.File

object Core {
    private const val TAG = "_RapidKitCore_"

    /**
     * Runs on the first access to Core and loads the libraries in the listed order; a missing
     * library throws UnsatisfiedLinkError here.
     */
    init {
        System.loadLibrary("RapidKit")
        System.loadLibrary("RapidCore")
        System.loadLibrary("RapidSDL")
        System.loadLibrary("RapidMedia")
    }

    /**
     * Changed only while holding lifecycleLoggingLock, so at most one callback instance is ever
     * registered.
     */
    @Volatile
    private var lifecycleLoggingInstalled: Boolean = false

    private val lifecycleLoggingLock: Any = Any()

    /**
     * The single registered callback, kept so later enable calls can give it the current activity.
     */
    @Volatile
    private var lifecycleCallbacks: RapidActivityLifecycleCallbacks? = null

    /**
     * Returns true only when the native call returns exactly 1; any other value, including 0,
     * returns false and leaves lifecycle logging uninstalled.
     */
    fun initialize(
        context: Context,
        appId: String,
        packageName: String,
        language: String = "zh-cn",
        debugging: Boolean = false,
        environment: Int = 0,
    ): Boolean {
        val cacheDirectory = File(context.cacheDir, "rapid_logging")
        // The boolean result is ignored because mkdirs returns false when the directory already
        // exists, and repeated calls must still proceed.
        cacheDirectory.mkdirs()
        val result = nativeCoreInitialize(
            appId,
            packageName,
            "android",
            language,
            environment,
            cacheDirectory.absolutePath,
            if (debugging) 1 else 0
        )
        val initialized = result == 1
        if (initialized) {
            enableActivityLifecycleLogging(context)
        }
        return initialized
    }

    @JvmStatic
    fun enableActivityLifecycleLogging(context: Context): Boolean {
        // The Application comes from applicationContext, but the Activity comes from the passed
        // context itself, so only callers passing an Activity trigger a snapshot.
        val application = context.applicationContext as? Application
        val activity = context as? Activity
        if (application == null) {
            Logging.w(
                TAG,
                "[enableActivityLifecycleLogging] skipped: application unavailable, context=${context.javaClass.name}"
            )
            return false
        }

        var installedNow = false
        // The check and the registration happen under one lock, so two threads calling at once
        // cannot both register callbacks.
        synchronized(lifecycleLoggingLock) {
            if (!lifecycleLoggingInstalled) {
                val callbacks = RapidActivityLifecycleCallbacks()
                application.registerActivityLifecycleCallbacks(callbacks)
                lifecycleCallbacks = callbacks
                lifecycleLoggingInstalled = true
                installedNow = true
            }
            // Runs on every call with an Activity, even when already installed, so a late install
            // still records the activity already on screen.
            if (activity != null) {
                lifecycleCallbacks?.syncCurrentActivity(activity, "context")
            }
        }
        if (installedNow) {
            Logging.i(TAG, "[enableActivityLifecycleLogging] installed, application=${describeApplication(application)}")
        }
        return true
    }

    /**
     * Each getter calls into native code on every access; nothing is cached on the Kotlin side.
     */
    val versionName: String
        get() = nativeVersionName()

    val buildId: String
        get() = nativeBuildId()

    val commitHash: String
        get() = nativeCommitHash()

    val appId: String
        get() = nativeAppId()

    val packageName: String
        get() = nativePackageName()

    private external fun nativeVersionName(): String
    private external fun nativeBuildId(): String
    private external fun nativeCommitHash(): String
    private external fun nativeAppId(): String
    private external fun nativePackageName(): String
    private external fun nativeCoreInitialize(
        appId: String,
        packageName: String,
        platform: String,
        language: String,
        environment: Int,
        loggingCacheDirectory: String,
        consoleLogging: Int,
    ): Int


    @JvmStatic
    fun ensureNativeLoaded() {
        // Intentionally empty. Calling this method guarantees that the static initializer
        // above (which loads all .so files) has run.
    }

    private fun describeApplication(application: Application): String {
        // The hexadecimal identity hash tells apart separate instances of the same class in the
        // log.
        return "${application.javaClass.name}@${Integer.toHexString(System.identityHashCode(application))}"
    }

    private fun describeActivity(activity: Activity): String {
        return "${activity.javaClass.name}@${Integer.toHexString(System.identityHashCode(activity))}" +
            " taskId=${activity.taskId} finishing=${activity.isFinishing} changingConfig=${activity.isChangingConfigurations}"
    }

    private fun logLifecycleEvent(
        event: String,
        activity: Activity,
        startedCount: Int,
        resumedCount: Int,
        foreground: Boolean,
        extra: String = "",
    ) {
        // When extra is empty no trailing space is added, so the line ends right after the
        // foreground value.
        val suffix = if (extra.isEmpty()) "" else " $extra"
        Logging.i(
            TAG,
            "[lifecycle] event=$event activity=${describeActivity(activity)}" +
                " started=$startedCount resumed=$resumedCount foreground=$foreground$suffix"
        )
    }

    /**
     * Counts started and resumed activities to work out foreground and background changes. Its
     * fields have no synchronization of their own.
     */
    private class RapidActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        private var startedCount: Int = 0
        private var resumedCount: Int = 0
        private var foreground: Boolean = false
        private var currentActivityIdentity: Int? = null

        /**
         * Logs a snapshot only when the activity differs from the remembered one or the app was
         * marked background. It sets foreground without changing the counts. For example, a second
         * call with the same activity while in the foreground logs nothing.
         */
        fun syncCurrentActivity(activity: Activity, source: String) {
            val identity = System.identityHashCode(activity)
            if (currentActivityIdentity != identity || !foreground) {
                currentActivityIdentity = identity
                foreground = true
                logLifecycleEvent("activity_snapshot", activity, startedCount, resumedCount, foreground, "source=$source")
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            logLifecycleEvent("activity_created", activity, startedCount, resumedCount, foreground, "savedState=${savedInstanceState != null}")
        }

        override fun onActivityStarted(activity: Activity) {
            currentActivityIdentity = System.identityHashCode(activity)
            // Read before the increment. Example: startedCount going from 0 to 1 with foreground
            // false logs app_foreground before activity_started.
            val wasBackground = startedCount == 0
            startedCount += 1
            if (!foreground && wasBackground) {
                foreground = true
                logLifecycleEvent("app_foreground", activity, startedCount, resumedCount, foreground, "source=onActivityStarted")
            }
            logLifecycleEvent("activity_started", activity, startedCount, resumedCount, foreground)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivityIdentity = System.identityHashCode(activity)
            resumedCount += 1
            logLifecycleEvent("activity_resumed", activity, startedCount, resumedCount, foreground)
        }

        override fun onActivityPaused(activity: Activity) {
            // Keeps the count from going negative when a pause arrives without a counted resume,
            // such as after registering while an activity was already resumed.
            if (resumedCount > 0) {
                resumedCount -= 1
            }
            logLifecycleEvent("activity_paused", activity, startedCount, resumedCount, foreground)
        }

        override fun onActivityStopped(activity: Activity) {
            if (startedCount > 0) {
                startedCount -= 1
            }
            // No activity remains started, so nothing is treated as current.
            if (startedCount == 0) {
                currentActivityIdentity = null
            }
            val changingConfigurations = activity.isChangingConfigurations
            logLifecycleEvent(
                "activity_stopped",
                activity,
                startedCount,
                resumedCount,
                foreground,
                "changingConfig=$changingConfigurations"
            )
            // A stop caused by a configuration change keeps foreground true. Example: on rotation,
            // startedCount drops from 1 to 0 with changingConfig true, so no app_background is
            // logged. The new instance's start then finds foreground already true and skips
            // app_foreground.
            if (startedCount == 0 && foreground && !changingConfigurations) {
                foreground = false
                logLifecycleEvent("app_background", activity, startedCount, resumedCount, foreground, "source=onActivityStopped")
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            logLifecycleEvent("activity_save_instance_state", activity, startedCount, resumedCount, foreground)
        }

        override fun onActivityDestroyed(activity: Activity) {
            val identity = System.identityHashCode(activity)
            // Only clears the identity when the destroyed activity is the remembered one, so
            // destroying an older instance leaves the current one in place.
            if (currentActivityIdentity == identity) {
                currentActivityIdentity = null
            }
            logLifecycleEvent("activity_destroyed", activity, startedCount, resumedCount, foreground)
        }
    }
}
