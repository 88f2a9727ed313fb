/*
 * Holds one shared lenient JSON configuration and hands out a new HttpBuilder on every create
 * call, so no builder is reused.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.json.Json

/**
 * Entry point of the cloud requests: each request gets its own HttpBuilder, and the services parse
 * the replies with [json], which tolerates keys the data classes don't declare.
 */
object Http {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun create(): HttpBuilder = HttpBuilder()
}
