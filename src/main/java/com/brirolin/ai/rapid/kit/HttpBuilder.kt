/*
 * Collects a request path and parameters through chained setters, turns the parameters into a JSON
 * string, and passes the path, a method number and that JSON to native functions that perform the
 * request. The native call returns a Long handle; separate native getters read the success flag,
 * data, message and code from it, and the handle is freed in a finally block. The suspending get,
 * post, patch and delete run the native call on the IO dispatcher. The callback variants launch
 * those calls on the Main dispatcher and hand the result to the callback there. Parameters
 * accumulate for as long as the same builder is reused.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class HttpBuilder {
    /**
     * While this stays empty, executeRequest returns a failed response with code -1 and makes no
     * native call.
     */
    private var path: String = ""
    /**
     * Entries persist across params and param calls, and a repeated key keeps its last value.
     */
    private val params = mutableMapOf<String, Any?>()

    init {
        // Runs before any external function of this instance can be reached.
        Core.ensureNativeLoaded()
    }

    fun path(path: String): HttpBuilder {
        this.path = path
        return this
    }

    fun params(params: Map<String, Any?>): HttpBuilder {
        // Merges into the existing entries, and keys in the new map overwrite earlier ones.
        this.params.putAll(params)
        return this
    }

    fun param(key: String, value: Any?): HttpBuilder {
        params[key] = value
        return this
    }

    private suspend fun executeRequest(method: HttpMethod): HttpResponse {
        if (path.isEmpty()) {
            return HttpResponse(
                success = false,
                message = "Path is required",
                code = -1
            )
        }

        // An empty map sends the literal "{}" instead of building an object.
        val contentJson = if (params.isEmpty()) {
            "{}"
        } else {
            // Only String, Number, Boolean, List, Map and null values are written, and a value of
            // any other type is left out. For example, param("tags", listOf("x", null)) becomes
            // {"tags":["x",null]}.
            kotlinx.serialization.json.buildJsonObject {
                params.forEach { (key, value) ->
                    when (value) {
                        is String -> put(key, value)
                        is Number -> put(key, value)
                        is Boolean -> put(key, value)
                        is List<*> -> {
                            putJsonArray(key) {
                                value.forEach { item ->
                                    when (item) {
                                        is String -> add(item)
                                        is Number -> add(item)
                                        is Boolean -> add(item)
                                        // List items of any other type, including nested lists or
                                        // maps, are skipped.
                                        null -> add(JsonNull)
                                    }
                                }
                            }
                        }

                        is Map<*, *> -> {
                            // Nested maps are written one level deep, and only their String,
                            // Number and Boolean values are kept; the cast to Map<String, Any?> is
                            // unchecked.
                            putJsonObject(key) {
                                (value as? Map<String, Any?>)?.forEach { (k, v) ->
                                    when (v) {
                                        is String -> put(k, v)
                                        is Number -> put(k, v)
                                        is Boolean -> put(k, v)
                                    }
                                }
                            }
                        }

                        null -> put(key, JsonNull)
                    }
                }
            }.toString()
        }

        return withContext(Dispatchers.IO) {
            val responsePtr = nativeHttpRequest(path, method.toNative(), contentJson)
            try {
                HttpResponse(
                    success = nativeHttpRespGetSuccess(responsePtr) != 0,
                    data = nativeHttpRespGetData(responsePtr),
                    message = nativeHttpRespGetMessage(responsePtr),
                    code = nativeHttpRespGetCode(responsePtr)
                )
            } finally {
                // Frees the native response even if a getter throws, so responsePtr must not be
                // read after this point.
                nativeHttpRespFree(responsePtr)
            }
        }
    }

    suspend fun get(): HttpResponse = executeRequest(HttpMethod.GET)

    suspend fun post(): HttpResponse = executeRequest(HttpMethod.POST)

    suspend fun patch(): HttpResponse = executeRequest(HttpMethod.PATCH)

    suspend fun delete(): HttpResponse = executeRequest(HttpMethod.DELETE)

    fun getWithCallback(callback: (HttpResponse) -> Unit) {
        // Each call creates a new scope on Main, so the callback runs on the main thread while the
        // request itself switches to IO inside executeRequest.
        CoroutineScope(Dispatchers.Main).launch {
            callback(get())
        }
    }

    fun postWithCallback(callback: (HttpResponse) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            callback(post())
        }
    }

    fun patchWithCallback(callback: (HttpResponse) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            callback(patch())
        }
    }

    fun deleteWithCallback(callback: (HttpResponse) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            callback(delete())
        }
    }

    private external fun nativeHttpRequest(path: String, method: Int, contentJson: String): Long

    private external fun nativeHttpRespFree(responsePtr: Long)

    private external fun nativeHttpRespGetSuccess(responsePtr: Long): Int

    private external fun nativeHttpRespGetData(responsePtr: Long): String

    private external fun nativeHttpRespGetMessage(responsePtr: Long): String

    private external fun nativeHttpRespGetCode(responsePtr: Long): Int

    private enum class HttpMethod {
        GET, POST, DELETE, PATCH;

        /**
         * The ordinal is the value sent to native code, so GET is 0, POST 1, DELETE 2 and PATCH 3,
         * and reordering the constants changes what native receives.
         */
        fun toNative(): Int = ordinal
    }
}
