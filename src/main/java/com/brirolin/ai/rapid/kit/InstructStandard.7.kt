package com.brirolin.ai.rapid.kit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull

// ============== Feeding Schedule ==============
class InstructStandard(private val instruct: Instruct) {
    suspend fun feedingSpec(): Resp<FeedingSpec> {
        val resp = instruct.requestStandard("get_feed_config", "")
        // A failed request is passed straight through, keeping its own error and skipping parsing.
        if (!resp.isSuccess) return resp.toError()

        return try {
            // Null data parses as an empty object, so every field falls back to 0. Non-object JSON
            // throws and becomes error 20.
            val root = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val maxTimers = root["max_timers"]?.jsonPrimitive?.intOrNull ?: 0
            val maxServings = root["max_servings"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(FeedingSpec(maxServings = maxServings, maxTimers = maxTimers))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse feeding spec")
        }
    }

    suspend fun feedPet(servingCount: Int): Ret {
        // servingCount goes in unquoted, so it is sent as a JSON number.
        val data = "{\"serving\":$servingCount}"
        return instruct.requestStandard("feed_pet", data).toRet()
    }

    /** 获取喂食计划 */
    suspend fun feedingSchedule(): Resp<FeedingSchedule> {
        val resp = instruct.requestStandard("get_feed_schedule", "")
        if (!resp.isSuccess) return resp.toError()

        return try {
            val root = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val timerCount = root["timer_count"]?.jsonPrimitive?.intOrNull ?: 0
            // timer_list is written back out as text and decoded as a list of maps. If the key is
            // missing the list is empty. Any element that is not an object throws, and the whole
            // schedule fails with error 20.
            val timerList = (root["timer_list"]?.toString() ?: "[]").let {
                Json.decodeFromString<List<Map<String, JsonElement>>>(it)
            }.map {
                FeedingTimer(
                    hour = it["hour"]?.jsonPrimitive?.intOrNull ?: 0,
                    minute = it["minute"]?.jsonPrimitive?.intOrNull ?: 0,
                    second = it["second"]?.jsonPrimitive?.intOrNull ?: 0,
                    repeatDays = getEnabledWeekDaysFromBitmask(it["repeat"]?.jsonPrimitive?.intOrNull ?: 0),
                    servingCount = it["serving"]?.jsonPrimitive?.intOrNull ?: 0,
                    enabled = it["state"]?.jsonPrimitive?.intOrNull ?: 0
                )
            }
            // total is the device's timer_count as sent, not the list size. The two may differ.
            return Resp.success(FeedingSchedule(total = timerCount, list = timerList))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse feeding schedule: ${e.message}")
        }
    }

    /** 设置喂食计划 */
    suspend fun setFeedingSchedule(schedule: FeedingSchedule): Ret {
        val req = JsonObject(mapOf(
            "timer_count" to JsonPrimitive(schedule.total),
            "timer_list" to JsonArray(schedule.list?.map {
                JsonObject(mapOf(
                    "hour" to JsonPrimitive(it.hour),
                    "minute" to JsonPrimitive(it.minute),
                    "second" to JsonPrimitive(it.second),
                    "repeat" to JsonPrimitive(bitmaskFromWeekDays(it.repeatDays)),
                    "serving" to JsonPrimitive(it.servingCount),
                    "enable" to JsonPrimitive(it.enabled),
                )) }
                ?: emptyList()),
        ))
        val payload = Json.Default.encodeToString(
            JsonObject.serializer(),
            req
        )
        return instruct.requestStandard("set_feed_schedule", payload).toRet()
    }

    // ============== 铃声定制 ==============

    suspend fun ringtoneSpec(): Resp<RingtoneSpec> {
        val resp = instruct.requestStandard("get_alarm_tone_spec", "")
        if (!resp.isSuccess) return resp.toError()

        return try {
            val root = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val sampleRate = root["audio_sample_rate"]?.jsonPrimitive?.intOrNull ?: 0
            val bitDepth = root["audio_bit_depth"]?.jsonPrimitive?.intOrNull ?: 0
            val channels = root["audio_channels"]?.jsonPrimitive?.intOrNull ?: 0
            val currentToneId = root["current_tone_id"]?.jsonPrimitive?.intOrNull ?: 0
            val sizeLimitKb = root["audio_size_limit_kb"]?.jsonPrimitive?.intOrNull ?: 0

            // 解析 ExpectedFileFormats 数组（JSON字符串）
            val expectedFileFormats = (root["ExpectedFileFormats"]?.toString())?.let {
                Json.decodeFromString<List<Int>>(it)
            } ?: emptyList()
            val supportedAudioCodecs = (root["SupportedAudioCodecs"]?.toString())?.let {
                Json.decodeFromString<List<Int>>(it)
            } ?: emptyList()

            Resp.success(
                RingtoneSpec(
                    sampleRate = sampleRate,
                    bitDepth = bitDepth,
                    channels = channels,
                    currentToneId = currentToneId,
                    sizeLimitKb = sizeLimitKb,
                    expectedFormats = expectedFileFormats,
                    supportedAudioCodecs = supportedAudioCodecs,
                )
            )
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse ringtone spec")
        }
    }

    suspend fun setAlarmRingtone(ringtone: RingtonePacket): Ret {
        val req = JsonObject(mapOf(
            "id" to JsonPrimitive(ringtone.id),
            "type" to JsonPrimitive(ringtone.type),
            "format" to JsonPrimitive(ringtone.format),
            "codec" to JsonPrimitive(ringtone.codec),
            "base64_content" to JsonPrimitive(ringtone.content)
        ))
        val payload = Json.Default.encodeToString(
            JsonObject.serializer(),
            req
        )
        return instruct.requestStandard("set_alarm_tone", payload).toRet()
    }
}
