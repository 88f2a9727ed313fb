package com.brirolin.ai.rapid.kit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class InstructStandard internal constructor(
    private val instruct: Instruct,
) {
    /** 获取补光灯模式 */
    suspend fun light(): Resp<Light> {
        val resp = instruct.requestStandard("get_light_mode", "")
        if (!resp.isSuccess) return resp.toError()
        return try {
            // Null data is parsed as an empty object, so missing or non-integer fields fall back
            // to 0 instead of failing.
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val mode = data["mode"]?.jsonPrimitive?.intOrNull ?: 0
            val support = data["support"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(Light(mode, support))
        } catch (e: Exception) {
            // Request failures pass through toError above, and only parse failures map to code 20.
            Resp.error(20, "Failed to parse light")
        }
    }

    /** 设置补光灯模式 */
    suspend fun setLight(mode: Int): Ret = instruct.requestStandard("set_light_mode", """{"mode":$mode}""").toRet()

    /** 获取画面效果模式 */
    suspend fun picture(channel: Int = 0): Resp<Picture> {
        // Channel 0 leaves the key out, so the device applies its own default channel.
        val params = if (channel != 0) """{"channel":$channel}""" else "{}"
        val resp = instruct.requestStandard("get_picture_mode", params)
        if (!resp.isSuccess) return resp.toError()
        return try {
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val mode = data["mode"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(Picture(mode))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse picture")
        }
    }

    /** 设置画面效果模式 */
    suspend fun setPicture(
        mode: Int,
        channel: Int = 0,
    ): Ret {
        // As in picture, channel 0 sends only the mode.
        val params = if (channel != 0) """{"mode":$mode,"channel":$channel}""" else """{"mode":$mode}"""
        return parseCommonRet(instruct.requestStandard("set_picture_mode", params))
    }

    /** 获取录制配置 */
    suspend fun recordingProfile(): Resp<RecordingProfile> {
        val resp = instruct.requestStandard("get_record_config", "")
        if (!resp.isSuccess) return resp.toError()
        return try {
            // With null data, decoding works only if every RecordingProfile field has a default;
            // otherwise it returns code 20.
            val profile = Json.decodeFromString<RecordingProfile>(resp.data ?: "{}")
            Resp.success(profile)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse recording profile")
        }
    }

    /** 设置录制配置 */
    suspend fun setRecordingProfile(profile: RecordingProfile): Ret {
        val payload = Json.encodeToString(RecordingProfile.serializer(), profile)
        return parseCommonRet(instruct.requestStandard("set_record_config", payload))
    }

    /** 查询存储介质上有录制的日期列表 */
    suspend fun recordDates(): Resp<RecordDatesPacket> {
        val resp = instruct.requestStandard("list_record_date", "")
        if (!resp.isSuccess) return resp.toError()
        return try {
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val count = data["count"]?.jsonPrimitive?.intOrNull ?: 0
            val listJson = data["list"]?.toString() ?: "[]"
            val list = Json.decodeFromString<MutableList<RecordDate>>(listJson)
            // An empty "list" array is stored as null rather than an empty list, so callers must
            // check for null.
            Resp.success(RecordDatesPacket(count, list.ifEmpty { null }))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse record dates")
        }
    }

    /** 查询指定日期的录制索引列表 */
    suspend fun listRecords(date: String): Resp<RecordIndexPacket> {
        val payload =
            try {
                buildListRecordIndexParams(date)
            } catch (e: Exception) {
                // A malformed date returns error 30 here, from inside the try expression, so no
                // request is sent for it.
                return Resp.error(30, "Invalid date format, expected yyyy-MM-dd")
            }
        val resp = instruct.requestStandard("list_record_index", payload)
        if (!resp.isSuccess) return resp.toError()
        return try {
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val total = data["total"]?.jsonPrimitive?.intOrNull ?: 0
            val itemsJson = data["items"]?.toString() ?: "[]"
            // Items are read as raw JSON maps so each field defaults to 0 on its own, while a
            // non-primitive value throws and yields code 20.
            val itemsList: List<Map<String, JsonElement>> =
                Json.decodeFromString<MutableList<Map<String, JsonElement>>>(itemsJson)
            val items =
                itemsList.map { obj ->
                    RecordIndex(
                        start = obj["start"]?.jsonPrimitive?.intOrNull ?: 0,
                        end = obj["end"]?.jsonPrimitive?.intOrNull ?: 0,
                        duration = obj["duration"]?.jsonPrimitive?.intOrNull ?: 0,
                        event = obj["event"]?.jsonPrimitive?.intOrNull ?: 0,
                        eventTs = obj["event_ts"]?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }
            Resp.success(RecordIndexPacket(total, items))
        } catch (e: Exception) {
            // Only this parser adds the exception message to its error.
            Resp.error(20, "Failed to parse record list: ${e.message}")
        }
    }
}
