package com.brirolin.ai.rapid.kit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class InstructStandard(private val instruct: Instruct) {

    // Event :: Get
    suspend fun eventState(event: Int): Resp<Int> {
        // Only Int values are interpolated, so the payload is always valid JSON with no escaping
        // needed.
        val payload = """{"event":$event}"""
        val resp = instruct.requestStandard("get_event_state", payload)

        if (!resp.isSuccess()) {
            return resp.toError()
        }

        return try {
            // A null body parses as {}, so every field falls back to 0. A body that is not a JSON
            // object throws and becomes error 20.
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A missing, null or non-integer value, such as "1" with a decimal point, reads as 0
            // rather than failing.
            val enabled = json["enabled"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(enabled)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse event state")
        }
    }

    // Event :: Set
    suspend fun setEventState(event: Int, enabled: Int): Ret {
        val payload = """{"event":$event,"enabled":$enabled}"""
        val resp = instruct.requestStandard("set_event_state", payload)
        return resp.toRet()
    }

    // Alarm :: Get
    suspend fun alarmState(): Resp<Int> {
        // Getters with no arguments send an empty payload.
        val resp = instruct.requestStandard("get_alarm_state", "")

        if (!resp.isSuccess()) {
            return resp.toError()
        }

        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val status = json["status"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(status)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse alarm state")
        }
    }

    // Alarm :: Set
    suspend fun setAlarmState(state: Int): Ret {
        // This command takes the key "enable", not "enabled" as in set_event_state.
        val payload = """{"enable":$state}"""
        val resp = instruct.requestStandard("set_alarm_state", payload)

        if (!resp.isSuccess()) {
            return resp.toRet()
        }

        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // The reply is copied with "result" forced to 0, replacing any result the device sent,
            // so parseCommonRet reads it as success and only its other fields matter.
            val newJson = JsonObject(json.toMutableMap().apply {
                put("result", JsonPrimitive(0))
            })
            parseCommonRet(Resp.success(newJson.toString()))
        } catch (e: Exception) {
            // JSON 解析失败，但原始响应成功，返回成功状态
            Ret.success()
        }
    }

    // Alarm :: Play Alarm Sound
    suspend fun playAlarmSound(): Ret {
        val resp = instruct.requestStandard("play_alarm_sound", "")
        return resp.toRet()
    }

    // AI :: Get
    suspend fun currentAiState(): Resp<AiState> {
        val resp = instruct.requestStandard("get_ai_state", "")

        if (!resp.isSuccess()) {
            return resp.toError()
        }

        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // The reply key is read as "ait_mask", the same key setAiState sends.
            val mask = json["ait_mask"]?.jsonPrimitive?.intOrNull ?: 0
            val flags = json["ai_flags"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(AiState(mask, flags))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse AI state")
        }
    }

    // AI :: Set
    suspend fun setAiState(mask: Int, flags: Int): Ret {
        val payload = """{"ait_mask":$mask,"ai_flags":$flags}"""
        val resp = instruct.requestStandard("set_ai_state", payload)
        return resp.toRet()
    }

    // Network State
    suspend fun currentNetworkState(): Resp<ActiveNetworkState> {
        val resp = instruct.requestStandard("get_signal_level", "")

        if (!resp.isSuccess()) {
            return resp.toError()
        }

        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val activeNetIntf = json["activeNetIntf"]?.jsonPrimitive?.intOrNull ?: 0
            val signalLevel = json["signalLevel"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(ActiveNetworkState(activeNetIntf, signalLevel))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse network state")
        }
    }

    // Battery State
    suspend fun batteryState(): Resp<BatteryState> {
        val resp = instruct.requestStandard("get_battery_state", "")

        if (!resp.isSuccess()) {
            return resp.toError()
        }

        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val mode = json["mode"]?.jsonPrimitive?.intOrNull ?: 0
            val power = json["power"]?.jsonPrimitive?.intOrNull ?: 0
            val low = json["low"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(BatteryState(mode, power, low))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse battery state")
        }
    }

}
