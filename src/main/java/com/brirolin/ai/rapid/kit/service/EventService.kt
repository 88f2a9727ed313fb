/*
 * Reads and writes per-device push-notification settings and queries and deletes cloud event
 * records over HTTP. Each function builds a request with Http.create(), sends it, and maps the
 * reply to a Resp or Ret. A failed response is turned into Resp.error with the server code and
 * message, and a body that does not decode becomes Resp.error(-1, "Failed to decode response").
 * Events returned by the event and listEventsByPage functions get their deviceId filled in by
 * extractDeviceId from the event id. The object keeps no state between calls.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.Ret
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonArray

object EventService {
    suspend fun currentNotificationSettings(deviceId: String): Resp<RemotePushConfigure> {
        val response = Http.create()
            .path("/v2/cloud/switcher/$deviceId")
            .get()
        // Returns early so a failed response is never decoded; a null message is replaced by
        // "Unknown Error".
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        // The lambda yields null for an empty body or a JSON decode error, and a null result from
        // toResp falls back to the -1 error.
        return response.toResp { data: String? ->
            if (data.isNullOrEmpty()) {
                null
            } else {
                try {
                    Http.json.decodeFromString<RemotePushConfigure>(data)
                } catch (e: Exception) {
                    null
                }
            }
        } ?: Resp.error(-1, "Failed to decode response")
    }

    suspend fun updateNotificationSettings(deviceId: String, configure: LocalPushConfigure): Ret {
        val params: Map<String, Any> = buildMap {
            // Only non-null settings are put in the body, so a configure with every field null
            // posts an empty map.
            configure.enable?.let { put("global_status", it) }
            configure.interval?.let { put("interval", it) }
            configure.undisturbed?.let {
                // The quiet-hours block is sent as a nested map, with its enable flag sent under
                // the key "status".
                put("undisturbed", buildMap<String, Any> {
                    it.start?.let { put("start", it) }
                    it.end?.let { put("end", it) }
                    it.enable?.let { put("status", it) }
                })
            }
            configure.tagWhichNeedToPush?.let { put("tag", it) }
        }
        return Http.create()
            .path("/v2/cloud/switcher/$deviceId")
            .params(params)
            .post()
            .toRet()
    }

    suspend fun catagoriesOfList(deviceIdList: List<String>): Resp<Categories> {
        // Device ids travel as one comma-joined string, e.g. ["a","b"] becomes "a,b"; an empty
        // list gives "".
        val deviceIds = deviceIdList.joinToString(",")
        val response = Http.create()
            .path("/v2/cloud/filter")
            .param("device_id", deviceIds)
            .post()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        return try {
            // A null body is parsed as "[]", so it yields a successful, empty Categories rather
            // than an error.
            val array = Http.json.parseToJsonElement(response.data ?: "[]").jsonArray
            // If any one element fails to decode, the exception makes the whole call return the -1
            // error.
            val list = array.map { Http.json.decodeFromJsonElement(Category.serializer(), it) }
            Resp.success(Categories(list))
        } catch (e: Exception) {
            Resp.error(-1, "Failed to decode response")
        }
    }

    suspend fun allEvents(deviceId: String, date: String): Resp<Events> {
        val response = Http.create()
            .path("/v2/cloud/events/$deviceId/$date")
            .get()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        return response.toResp { data: String? ->
            if (data.isNullOrEmpty()) {
                null
            } else {
                try {
                    Http.json.decodeFromString<Events>(data)
                } catch (e: Exception) {
                    null
                }
            }
        } ?: Resp.error(-1, "Failed to decode response")
    }

    suspend fun event(eventId: String): Resp<Event> {
        val response = Http.create()
            .path("/v2/cloud/event/$eventId")
            .get()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        return try {
            Resp.success(Http.json.decodeFromString<Event>(response.data ?: "{}").also {
                // The decoded Event is changed in place so its deviceId matches the prefix of its
                // id.
                it.deviceId = extractDeviceId(it.id ?: "")
            })
        } catch (e: Exception) {
            Resp.error(-1, "Failed to decode response")
        }
    }

    suspend fun listEventsByPage(
        deviceIdList: List<String>,
        date: String,
        offset: Int = 0,
        limit: Int = 30,
        catagoriesLabel: List<String>? = null
    ): Resp<List<Event>> {
        // With the default offset 0 and limit 30 the first page holds items 0 to 29; "tag" is sent
        // only when labels are given.
        val params = mutableMapOf<String, Any>(
            "device_id" to deviceIdList.joinToString(","),
            "date" to date,
            "offset" to offset,
            "limit" to limit
        ).apply { catagoriesLabel?.let { put("tag", it) } }

        val response = Http.create()
            .path("/v2/cloud/event")
            .params(params)
            .post()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        return try {
            Resp.success(
                Http.json.decodeFromString<Events>(response.data ?: "{}")
                    .list
                    .map {
                        val deviceId = extractDeviceId(it.id ?: "")
                        // copy builds a new Event with the derived deviceId instead of changing
                        // the decoded one.
                        it.copy(deviceId = deviceId)
                    }
            )
        } catch (e: Exception) {
            Resp.error(-1, "Failed to decode response")
        }
    }

    suspend fun deleteList(eventIdList: List<String>, global: Boolean = false): Ret {
        // The flag is sent as an integer, 1 for global and 0 otherwise.
        val isGlobal = if (global) 1 else 0
        return Http.create()
            .path("/v2/cloud/event/delete-by-id")
            .param("id", eventIdList)
            .param("is_global", isGlobal)
            .post()
            .toRet()
    }

    suspend fun deleteRangeOfList(
        deviceIdList: List<String>,
        startTimestampInSecond: Int,
        endTimestampInSecond: Int,
        global: Boolean = false
    ): Ret {
        val deviceIds = deviceIdList.joinToString(",")
        val isGlobal = if (global) 1 else 0
        return Http.create()
            .path("/v2/cloud/event/delete-by-range")
            .param("device_id", deviceIds)
            .param("start_time", startTimestampInSecond)
            .param("end_time", endTimestampInSecond)
            .param("is_global", isGlobal)
            .post()
            .toRet()
    }

    // The device id is the part of the event id before the first ':'
    private fun extractDeviceId(messageId: String): String {
        // An id with no ':' yields "" instead of the whole string; for "cam1:evt:9" the split
        // gives "cam1".
        if (messageId.isEmpty() || !messageId.contains(":")) return ""
        return messageId.split(":").firstOrNull() ?: ""
    }
}
