/*
 * Shared test helpers that drive SDK suspend calls from a Robolectric test whose own thread is the
 * main looper, sign a user in and bind a device in RapidCloud. call and waitUntil work together:
 * the block runs on the IO dispatcher while the test thread keeps idling the main looper, so SDK
 * work posted to the main thread can finish.
 */
package com.brirolin.ai.rapid.kit

import android.app.Activity
import android.os.Looper
import com.brirolin.ai.rapid.kit.service.AccountService
import com.brirolin.ai.rapid.kit.service.BindingService
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Idles the main looper (the test's thread) until the condition holds, for at most 5 s. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        // The check runs before each idle, so a condition that never holds throws
        // IllegalStateException after five seconds instead of hanging.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1)
    }
}

/** Runs an SDK suspend call off the main thread, as an app would, while the main looper runs. */
fun <T> call(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil { result.isCompleted }
    // By this point the Deferred has completed, so runBlocking only unwraps it and rethrows any
    // exception the block threw.
    return runBlocking { result.await() }
}

/**
 * Builds the activity without setup, so it is never taken through its lifecycle.
 */
fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).get()

/** Registers the account if the cloud doesn't know it, signs in and configures the token it answers. */
fun signIn(username: String): String {
    val activity = activity()
    val sent = call { AccountService.requireCode(activity, username, AccountService.SCENE_REGISTER) }
    // Registration happens only when requireCode reports the account as unknown, so a second
    // signIn with the same name just logs in.
    if (sent.data?.accountExist != true) {
        assertTrue(call { AccountService.register(username, RapidCloud.sentCode(username)!!, "pw-$username") }.success)
    }
    val token = call { AccountService.login(username, "pw-$username") }.data!!.accessToken!!
    assertTrue(Authenticate.configure(token).success)
    return token
}

fun bindDevice(id: String, name: String): RapidCloud.Device {
    val device = RapidCloud.addDevice(id)
    assertTrue(call { BindingService.bind(id, name) }.success)
    return device
}

/** 2025-01-01 10:53:20 in Shanghai, the time zone bind sends by default. */
const val NEW_YEAR = 1735700000
