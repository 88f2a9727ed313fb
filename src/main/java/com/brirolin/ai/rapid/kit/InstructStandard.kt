/*
 * Sends named standard commands to a device through one Instruct built from a Pipe, and turns the
 * replies into Ret or typed Resp values. Each public suspend method follows the same path. It
 * builds a parameter string, which is empty, "{}" or a JSON object. It then calls
 * instruct.requestStandard with a command name. A failed transport status is passed on through
 * toRet or toError. Otherwise the reply's data string is parsed with kotlinx.serialization, with 0
 * or empty values standing in for missing fields. Weekday bitmask helpers and parseCommonRet are
 * shared by the schedule and setter methods. Instances come only from create, and destroy ends use
 * of the held Instruct.
 */
package com.brirolin.ai.rapid.kit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The private constructor makes create the only entry point. The single instruct field is the only
 * state, and every request method goes through it.
 */
public class InstructStandard private constructor(private val instruct: Instruct) {
    
    /**
     * The error codes here are passed to Resp.error and Ret.error when the failure is local to
     * this class rather than reported by the transport.
     */
    companion object {
        // 错误码常量
        private const val ERROR_CODE = -1
        private const val SUCCESS_CODE = 0
        private const val PLATFORM_ERROR_CODE = 30
        /**
         * This code is returned from every catch block that fails to parse a reply body, except
         * where a method states otherwise.
         */
        private const val OPERATION_FAILED_CODE = 20

        /**
         * Create InstructStandard instance.
         */
        fun create(pipe: Pipe): InstructStandard {
            // Each call builds a new Instruct from the given pipe, so every InstructStandard owns
            // its own Instruct and forwards destroy only to that one.
            return InstructStandard(Instruct.create(pipe))
        }

        /**
         * Build date-range JSON for list-record-index APIs.
         * @param date Date in format "yyyy-MM-dd"
         */
        internal fun buildListRecordIndexParams(date: String): String {
            // A new formatter is created on each call because SimpleDateFormat must not be shared
            // across threads without locking. It is lenient by default, so an out-of-range field
            // such as month 13 rolls into the next year instead of failing.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // parse throws ParseException when the text does not begin with a readable date. The
            // elvis branch covers a null return. listRecords catches both cases as a plain
            // Exception.
            val parsedDate = sdf.parse(date) ?: throw IllegalArgumentException("Invalid date format")

            // Calendar.getInstance and the formatter both use the default time zone, so the
            // boundaries below are local midnight and local end of day.
            val calendar = Calendar.getInstance()
            calendar.time = parsedDate

            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // Milliseconds are divided by 1000 to give Unix seconds. This is exact because the
            // millisecond field was just set to 0.
            val startTime = calendar.timeInMillis / 1000L

            // The end is 23:59:59 of the same calendar day. On a day without a daylight-saving
            // shift, endTime equals startTime + 86399.
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 0)
            val endTime = calendar.timeInMillis / 1000L

            // Both values are Longs, so the raw template needs no escaping. The result looks like
            // {"start_time":S,"end_time":S+86399}.
            return """{"start_time":$startTime,"end_time":$endTime}"""
        }
    }


    /* ------------------------------------------------------------------------------------------------------------------
     * 销毁
    -------------------------------------------------------------------------------------------------------------------*/
    public fun destroy() {
        // Forwards to the owned Instruct. The request methods below all use that same object.
        instruct.destroy()
    }
    
    /**
     * 通用错误处理方法
     */
    private fun parseCommonRet(resp: Resp<String>): Ret {
        // Checks success at two levels. A failed transport status is returned through toRet
        // unchanged. A successful one is parsed, and its "result" field decides the outcome. For
        // example, a body of {"result":5} gives Ret.error(5, ...), while {} or {"result":0} gives
        // success.
        return if (resp.isSuccess()) {
            // 检查 result 字段，0 表示成功
            try {
                // Null data is read as "{}", so a successful reply with no body counts as success.
                // A body that is not a JSON object makes jsonObject throw, which the catch turns
                // into OPERATION_FAILED_CODE.
                val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
                val result = jsonObj["result"]?.jsonPrimitive?.intOrNull ?: 0
                if (result == 0) {
                    Ret.success()
                } else {
                    Ret.error(result, "Operation failed with result: $result")
                }
            } catch (e: Exception) {
                Ret.error(OPERATION_FAILED_CODE, "Failed to parse result")
            }
        } else {
            resp.toRet()
        }
    }
    
    /**
     * Bit i maps to weekday i for i from 0 to 6, and bits 7 and above are ignored. The list comes
     * out in ascending order. For example, 5 (binary 101) gives [0, 2], 127 gives [0..6], and -1
     * also gives all seven days because every low bit is set.
     */
    private fun getEnabledWeekDaysFromBitmask(bitmask: Int): List<Int> {
        val weekDays = mutableListOf<Int>()
        for (i in 0 until 7) {
            if (bitmask and (1 shl i) != 0) {
                weekDays.add(i)
            }
        }
        return weekDays
    }

    /**
     * This is the reverse of getEnabledWeekDaysFromBitmask. Values outside 0..6 are dropped, and
     * duplicates are harmless because OR is idempotent. For example, [1, 3, 3, 9] gives 2 + 8 =
     * 10. A round trip through both helpers keeps only the low seven bits of a mask.
     */
    private fun bitmaskFromWeekDays(weekDays: List<Int>): Int {
        var bitmask = 0
        for (weekDay in weekDays) {
            if (weekDay in 0..6) {
                bitmask = bitmask or (1 shl weekDay)
            }
        }
        return bitmask
    }

    // ------------------------------------------------------------------------------------------------------------------
    // 保持唤醒
    // ------------------------------------------------------------------------------------------------------------------
    
    public suspend fun keepAwake(): Ret {
        // The parameter is an empty string rather than "{}". Only the transport status is checked,
        // and any reply body is ignored.
        return instruct.requestStandard("keep_awake", "").toRet()
    }
    
    public suspend fun leaveAwake(): Ret {
        return instruct.requestStandard("leave_awake", "").toRet()
    }

    // ------------------------------------------------------------------------------------------------------------------
    // PTZ
    // ------------------------------------------------------------------------------------------------------------------
    
    public suspend fun ptzReset(channel: Int = 0): Ret {
        // Channel 0 sends "{}" with no channel key, and any other value is sent as is. For
        // example, channel 3 sends {"channel":3}, and a negative channel is also sent.
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("ptz_reset", param).toRet()
    }
    
    public suspend fun ptzStopMoving(channel: Int = 0): Ret {
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("ptz_stop_moving", param).toRet()
    }
    
    /**
     * buildJsonObject handles quoting of direction.value. The channel key is added only when it is
     * nonzero, matching the string-built payloads used elsewhere.
     */
    public suspend fun ptzMoveByStep(direction: Direction, channel: Int = 0): Ret {
        val params = buildJsonObject {
            put("direction", direction.value)
            if (channel != 0) put("channel", channel)
        }
        val jsonStr = params.toString()
        return instruct.requestStandard("ptz_move_by_step", jsonStr).toRet()
    }
    
    /**
     * The payload is identical to ptzMoveByStep. Only the command name differs.
     */
    public suspend fun ptzMoveByContinuous(direction: Direction, channel: Int = 0): Ret {
        val params = buildJsonObject {
            put("direction", direction.value)
            if (channel != 0) put("channel", channel)
        }
        val jsonStr = params.toString()
        return instruct.requestStandard("ptz_move_by_continuous", jsonStr).toRet()
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Zoom
    // ------------------------------------------------------------------------------------------------------------------
    
    public suspend fun zoomInContinuous(channel: Int = 0): Ret {
        // The channel handling is the same as in the PTZ commands: 0 sends "{}".
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("zoom_in_continuous", param).toRet()
    }
    
    public suspend fun zoomOutContinuous(channel: Int = 0): Ret {
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("zoom_out_continuous", param).toRet()
    }
    
    public suspend fun zoomStop(channel: Int = 0): Ret {
        // Zoom stop reuses the ptz_stop_moving command with the same channel payload. This class
        // has no separate zoom stop command.
        return ptzStopMoving(channel)
    }
    
    /**
     * Derived from currentPtzPosition: only its z component is returned. A failure is re-typed
     * through toError into Resp<Double>. A null data value becomes 0.0, matching the 0.0 default
     * already applied to a missing "z".
     */
    public suspend fun zoomRatio(channel: Int = 0): Resp<Double> {
        val posResp = currentPtzPosition(channel)
        return if (posResp.isSuccess()) {
            val value = posResp.data?.z ?: 0.0
            Resp.success(value)
        } else {
            posResp.toError()
        }
    }
    
    // x and y of -1.0 leave the pan and tilt position unchanged
    public suspend fun setZoomRatio(ratio: Double, channel: Int = 0): Ret {
        // Sent as set_ptz_position with x = -1.0 and y = -1.0 alongside the ratio as z.
        return setPtzPosition(PtzPosition(-1.0, -1.0, ratio), channel)
    }

    // Get/Set PTZ Position
    suspend fun currentPtzPosition(channel: Int = 0): Resp<PtzPosition> {
        // The escaped string gives the same JSON as the raw-string templates used by the other
        // channel-aware methods.
        val param = if (channel != 0) "{\"channel\":$channel}" else "{}"
        val resp = instruct.requestStandard("get_ptz_position", param)
        // toError carries the transport failure over into the Resp<PtzPosition> type.
        if (!resp.isSuccess()) return resp.toError()

        try {
            // doubleOrNull also accepts integer values, so "x":5 becomes 5.0. Any coordinate that
            // is missing or non-numeric becomes 0.0 rather than an error.
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val x = jsonObj["x"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val y = jsonObj["y"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val z = jsonObj["z"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            return Resp.success(PtzPosition(x, y, z))
        } catch (e: Exception) {
            return Resp.error(OPERATION_FAILED_CODE, "Failed to parse position")
        }
    }

    /**
     * All three coordinates are always sent, including -1.0 values, and channel is added only when
     * it is nonzero.
     */
    suspend fun setPtzPosition(position: PtzPosition, channel: Int = 0): Ret {
        val param = buildJsonObject {
            put("x", position.x)
            put("y", position.y)
            put("z", position.z)
            if (channel != 0) put("channel", channel)
        }
        val jsonParam = param.toString()
        return instruct.requestStandard("set_ptz_position", jsonParam).toRet()
    }

    // Quality Control
    suspend fun quality(channel: Int = 0): Resp<List<Quality>> {
        // The request carries an empty parameter string. The reply must be a JSON array of Quality
        // objects, and null data decodes as an empty list. The default Json configuration rejects
        // unknown keys, so an extra field in any element gives OPERATION_FAILED_CODE.
        val resp = instruct.requestStandard("get_quality", "")
        if (!resp.isSuccess()) return resp.toError()

        try {
            val qualities = Json.decodeFromString(ListSerializer(Quality.serializer()), resp.data ?: "[]")
            return Resp.success(qualities)
        } catch (e: Exception) {
            return Resp.error(OPERATION_FAILED_CODE, "Failed to parse quality data")
        }
    }

    // Channel Management
    suspend fun setPrimaryChannel(channel: Int): Ret {
        // Unlike the PTZ methods, the channel key is always sent, even for 0.
        val param = "{\"channel\":$channel}"
        return instruct.requestStandard("set_primary_channel", param).toRet()
    }

    suspend fun primaryChannel(): Resp<Int> {
        val resp = instruct.requestStandard("get_primary_channel", "")
        if (!resp.isSuccess()) return resp.toError()

        try {
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A missing or non-integer channel is reported as 0 rather than as an error.
            val channel = jsonObj["channel"]?.jsonPrimitive?.intOrNull ?: 0
            return Resp.success(channel)
        } catch (e: Exception) {
            return Resp.error(OPERATION_FAILED_CODE, "Failed to parse channel")
        }
    }

    // Ability
    suspend fun ability(): Resp<Ability> {
        val resp = instruct.requestStandard("abilities", "")
        if (!resp.isSuccess()) return resp.toError()

        try {
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // Each section becomes a map of raw JsonElement values, or null when the key is
            // absent. A key that is present but not an object throws, and the reply becomes
            // OPERATION_FAILED_CODE.
            val feature = jsonObj["feature"]?.jsonObject?.toMap()
            val setting = jsonObj["setting"]?.jsonObject?.toMap()
            return Resp.success(Ability(feature, setting))
        } catch (e: Exception) {
            return Resp.error(OPERATION_FAILED_CODE, "Failed to parse ability")
        }
    }

    // Reboot
    suspend fun reboot(): Ret {
        // Only the transport status is returned, and the reply body is not examined.
        return instruct.requestStandard("reboot", "").toRet()
    }

    // Storage
    suspend fun storageFormat(timeout: Int = 60): Ret {
        // The timeout value is placed in the payload as given, and defaults to 60.
        val param = "{\"timeout\":$timeout}"
        return instruct.requestStandard("card_format", param).toRet()
    }

    suspend fun storageState(): Resp<StorageState> {
        val resp = instruct.requestStandard("card_state", "")
        if (!resp.isSuccess()) return resp.toError()

        try {
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // intOrNull gives null for fractional values or values beyond Int range, so a total
            // such as 3000000000 is reported as 0.
            val total = jsonObj["total"]?.jsonPrimitive?.intOrNull ?: 0
            val free = jsonObj["free"]?.jsonPrimitive?.intOrNull ?: 0
            return Resp.success(StorageState(total, free))
        } catch (e: Exception) {
            return Resp.error(OPERATION_FAILED_CODE, "Failed to parse storage state")
        }
    }

    // Event :: Get
    suspend fun eventState(event: Int): Resp<Int> {
        // The event id is inserted with a raw template, and the same key is used by setEventState.
        val payload = """{"event":$event}"""
        val resp = instruct.requestStandard("get_event_state", payload)

        if (!resp.isSuccess()) {
            return resp.toError()
        }

        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A missing "enabled" field reads as 0, so an absent value cannot be told apart from a
            // disabled event.
            val enabled = json["enabled"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(enabled)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse event state")
        }
    }

    // Event :: Set
    suspend fun setEventState(event: Int, enabled: Int): Ret {
        // Both integers are inserted directly, and only the transport status decides the Ret.
        val payload = """{"event":$event,"enabled":$enabled}"""
        val resp = instruct.requestStandard("set_event_state", payload)
        return resp.toRet()
    }

    // Alarm :: Get
    suspend fun alarmState(): Resp<Int> {
        val resp = instruct.requestStandard("get_alarm_state", "")

        if (!resp.isSuccess()) {
            return resp.toError()
        }

        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val status = json["status"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(status)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse alarm state")
        }
    }

    // Alarm :: Set
    suspend fun setAlarmState(state: Int): Ret {
        // The state is sent under the key "enable".
        val payload = """{"enable":$state}"""
        val resp = instruct.requestStandard("set_alarm_state", payload)

        if (!resp.isSuccess()) {
            return resp.toRet()
        }

        // On transport success, the body is copied with "result" set to 0 and then passed through
        // parseCommonRet, so a JSON object body yields success. A body that cannot be parsed as an
        // object falls to the catch, which also returns success.
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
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
        // There are no parameters, and only the transport status is returned.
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
            // Both fields default to 0 when they are absent. They are passed positionally into
            // AiState as mask and then flags.
            val mask = json["ait_mask"]?.jsonPrimitive?.intOrNull ?: 0
            val flags = json["ai_flags"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(AiState(mask, flags))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse AI state")
        }
    }

    // AI :: Set
    suspend fun setAiState(mask: Int, flags: Int): Ret {
        // The keys match the ones read by currentAiState, so a value read there can be written
        // back unchanged.
        val payload = """{"ait_mask":$mask,"ai_flags":$flags}"""
        val resp = instruct.requestStandard("set_ai_state", payload)
        return resp.toRet()
    }

    // Network State
    suspend fun currentNetworkState(): Resp<ActiveNetworkState> {
        // The command is get_signal_level, and the two fields read from its reply fill
        // ActiveNetworkState positionally.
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
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse network state")
        }
    }

    // Battery State
    suspend fun batteryState(): Resp<BatteryState> {
        // All three fields default to 0 when absent, so a reply of {} gives BatteryState(0, 0, 0).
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
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse battery state")
        }
    }


    /**
     * Get the LED state.
     * @return The response containing the "status" value, 0 if missing.
     */
    suspend fun ledState(): Resp<Int> {
        // A body that is not a JSON object, such as a bare number, makes jsonObject throw and
        // gives OPERATION_FAILED_CODE.
        val resp = instruct.requestStandard("get_led_state", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            Resp.success(json.jsonObject["status"]?.jsonPrimitive?.intOrNull ?: 0)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse LED state")
        }
    }

    /**
     * Set the LED state.
     * @param state The target state.
     * @return The response converted to a result.
     */
    suspend fun setLedState(state: Int): Ret {
        // The state is sent under "status", the same key ledState reads.
        val param = "{\"status\":$state}"
        return instruct.requestStandard("set_led_state", param).toRet()
    }

    /**
     * Get the device switch state.
     * @return The response containing the "status" value, 0 if missing.
     */
    suspend fun deviceSwitch(): Resp<Int> {
        // The parsing path is the same as in ledState, under a different command name.
        val resp = instruct.requestStandard("get_device_switch", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            Resp.success(json.jsonObject["status"]?.jsonPrimitive?.intOrNull ?: 0)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse device switch")
        }
    }

    /**
     * Set the device switch state.
     * @param state The target state.
     * @return The response converted to a result.
     */
    suspend fun setDeviceSwitch(state: Int): Ret {
        val param = "{\"status\":$state}"
        return instruct.requestStandard("set_device_switch", param).toRet()
    }

    /**
     * Get the power frequency mode.
     * @return The response containing the mode value.
     */
    suspend fun powerHz(): Resp<Int> {
        // The "mode" field defaults to 0 when it is absent.
        val resp = instruct.requestStandard("get_power_hz", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            Resp.success(json.jsonObject["mode"]?.jsonPrimitive?.intOrNull ?: 0)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse power Hz")
        }
    }

    /**
     * Set the power frequency mode.
     * @param mode The target mode.
     * @return The parsed response.
     */
    suspend fun setPowerHz(mode: Int): Ret {
        val param = "{\"mode\":$mode}"
        // This uses parseCommonRet instead of toRet, so a transport success whose body carries a
        // nonzero "result" is still returned as an error with that code.
        return parseCommonRet(instruct.requestStandard("set_power_hz", param))
    }

    /**
     * Get the night vision mode.
     * @return The response containing the mode and support values.
     */
    suspend fun nightVision(): Resp<NightVision> {
        // Both mode and support default to 0 when they are missing.
        val resp = instruct.requestStandard("get_night_vision_mode", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            val obj = json.jsonObject
            val mode = obj["mode"]?.jsonPrimitive?.intOrNull ?: 0
            val support = obj["support"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(NightVision(mode, support))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse night vision")
        }
    }

    /**
     * Set the night vision mode.
     * @param mode The target mode.
     * @return The parsed response.
     */
    suspend fun setNightVision(mode: Int): Ret {
        // Like setPowerHz, the body's "result" field is checked after transport success.
        val param = "{\"mode\":$mode}"
        return parseCommonRet(instruct.requestStandard("set_night_vision_mode", param))
    }

    /**
     * Get the motion detection state.
     * @return The response containing enabled state and sensitivity.
     */
    suspend fun motionDetectState(): Resp<MotionDetectState> {
        // The command name refers to sensitivity, but both enabled and sensitivity are read from
        // its reply.
        val resp = instruct.requestStandard("get_motion_detect_sensitivity", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            val obj = json.jsonObject
            val enabled = obj["enabled"]?.jsonPrimitive?.intOrNull ?: 0
            val sensitivity = obj["sensitivity"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(MotionDetectState(enabled, sensitivity))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse motion detect state")
        }
    }

    /**
     * Set the motion detection state.
     * @param enabled The target enabled state.
     * @param sensitivity The target sensitivity value.
     * @return The parsed response.
     */
    suspend fun setMotionDetectState(enabled: Int, sensitivity: Int): Ret {
        // The enabled value is sent under the key "enable", and the body's "result" is checked
        // through parseCommonRet.
        val param = "{\"enable\":$enabled,\"sensitivity\":$sensitivity}"
        return parseCommonRet(instruct.requestStandard("set_motion_detect_sensitivity", param))
    }

    /** 获取补光灯模式 */
    suspend fun light(): Resp<Light> {
        // The same mode and support defaults apply as in nightVision.
        val resp = instruct.requestStandard("get_light_mode", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val mode = data["mode"]?.jsonPrimitive?.intOrNull ?: 0
            val support = data["support"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(Light(mode, support))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse light")
        }
    }

    /** 设置补光灯模式 */
    suspend fun setLight(mode: Int): Ret = instruct.requestStandard("set_light_mode", """{"mode":$mode}""").toRet()

    /** 获取画面效果模式 */
    suspend fun picture(channel: Int = 0): Resp<Picture> {
        // Channel 0 sends "{}", and any other channel is sent as {"channel":n}.
        val params = if (channel != 0) """{"channel":$channel}""" else "{}"
        val resp = instruct.requestStandard("get_picture_mode", params)
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val mode = data["mode"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(Picture(mode))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse picture")
        }
    }

    /** 设置画面效果模式 */
    suspend fun setPicture(
        mode: Int,
        channel: Int = 0,
    ): Ret {
        // The mode is always sent, and the channel key is added only when it is nonzero.
        val params = if (channel != 0) """{"mode":$mode,"channel":$channel}""" else """{"mode":$mode}"""
        return parseCommonRet(instruct.requestStandard("set_picture_mode", params))
    }

    /** 获取录制配置 */
    suspend fun recordingProfile(): Resp<RecordingProfile> {
        val resp = instruct.requestStandard("get_record_config", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            // This uses the default Json configuration, so an unknown key or a missing required
            // property in the reply gives OPERATION_FAILED_CODE.
            val profile = Json.decodeFromString<RecordingProfile>(resp.data ?: "{}")
            Resp.success(profile)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse recording profile")
        }
    }

    /** 设置录制配置 */
    suspend fun setRecordingProfile(profile: RecordingProfile): Ret {
        // The default Json configuration leaves out properties still at their declared default
        // values. The body's "result" is then checked.
        val payload = Json.encodeToString(RecordingProfile.serializer(), profile)
        return parseCommonRet(instruct.requestStandard("set_record_config", payload))
    }

    /** 查询存储介质上有录制的日期列表 */
    suspend fun recordDates(): Resp<RecordDatesPacket> {
        // Only the transport status and the parse can fail here. A missing "list" is read as an
        // empty array.
        val resp = instruct.requestStandard("list_record_date", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val count = data["count"]?.jsonPrimitive?.intOrNull ?: 0
            // The list element is re-serialized and then decoded into RecordDate values. The count
            // is taken from the reply, not from the list length.
            val listJson = data["list"]?.toString() ?: "[]"
            val list = Json.decodeFromString<MutableList<RecordDate>>(listJson)
            // An empty list is stored as null, so callers see null rather than an empty list.
            Resp.success(RecordDatesPacket(count, list.ifEmpty { null }))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse record dates")
        }
    }

    /** 查询指定日期的录制索引列表 */
    suspend fun listRecords(date: String): Resp<RecordIndexPacket> {
        // An unparseable date returns PLATFORM_ERROR_CODE before any request is sent. The return
        // inside the catch leaves the whole function.
        val payload =
            try {
                buildListRecordIndexParams(date)
            } catch (e: Exception) {
                return Resp.error(PLATFORM_ERROR_CODE, "Invalid date format, expected yyyy-MM-dd")
            }
        val resp = instruct.requestStandard("list_record_index", payload)
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val data = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val total = data["total"]?.jsonPrimitive?.intOrNull ?: 0
            // A missing "items" key is read as an empty array, which yields an empty items list,
            // not null.
            val itemsJson = data["items"]?.toString() ?: "[]"
            val itemsList: List<Map<String, JsonElement>> =
                Json.decodeFromString<MutableList<Map<String, JsonElement>>>(itemsJson)
            // Each item's fields fall back to 0 when they are missing. Timestamps are read as Int,
            // so values beyond Int range also become 0.
            val items =
                itemsList.map { obj ->
                    RecordIndex(
                        startTimestampSecond = obj["start"]?.jsonPrimitive?.intOrNull ?: 0,
                        endTimestampSecond = obj["end"]?.jsonPrimitive?.intOrNull ?: 0,
                        durationSecond = obj["duration"]?.jsonPrimitive?.intOrNull ?: 0,
                        eventType = obj["event"]?.jsonPrimitive?.intOrNull ?: 0,
                        eventTimestampSecond = obj["event_ts"]?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }
            Resp.success(RecordIndexPacket(total, items))
        } catch (e: Exception) {
            // The exception message is appended so the failing part of the record list is visible.
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse record list: ${e.message}")
        }
    }

    /**
     * Get info on the currently connected WiFi network
     */
    suspend fun currentWifi(): Resp<CurrentWifi> {
        val resp = instruct.requestStandard("get_wifi_info", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            // Decoding with the default Json configuration means any key not declared in
            // CurrentWifi gives OPERATION_FAILED_CODE.
            val wifi = Json.decodeFromString<CurrentWifi>(resp.data ?: "{}")
            Resp.success(wifi)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse WiFi info")
        }
    }

    /**
     * Get a list of nearby WiFi networks
     */
    suspend fun listNearbyWifi(): Resp<NearbyWifiPacket> {
        val resp = instruct.requestStandard("list_nearby_wifi", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            // Response shape: { number, list: [...] }
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // The "number" field decides whether the list is decoded at all.
            val number = jsonObj["number"]?.jsonPrimitive?.intOrNull ?: 0
            val listJson = jsonObj["list"]?.toString() ?: "[]"
            // The list is decoded only when number > 0. For example, number 0 with a non-empty
            // list gives a null list, and number 3 with no "list" key gives an empty list that is
            // then stored as null.
            val list = if (number > 0) {
                Json.decodeFromString<List<NearbyWifi>>(listJson)
            } else {
                emptyList()
            }
            Resp.success(
                NearbyWifiPacket(
                    total = number,
                    list = list.ifEmpty { null }
                )
            )
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse WiFi list")
        }
    }

    /**
     * Update WiFi configuration on the remote device
     *
     * @param ssid The WiFi network SSID
     * @param password The WiFi password
     */
    suspend fun updateRemoteWifi(ssid: String, password: String): Ret {
        // buildJsonObject escapes quotes and backslashes in the ssid and password, which the
        // string templates used elsewhere would not do.
        val payload = buildJsonObject {
            put("ssid", ssid)
            put("password", password)
        }.toString()
        val resp = instruct.requestStandard("set_wifi_info", payload)
        return resp.toRet()
    }

    /**
     * Get the current IP configuration
     */
    suspend fun remoteIpConfig(): Resp<RemoteIpConfig> {
        val resp = instruct.requestStandard("get_ip_config", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            // Null data decodes "{}", which succeeds only if every RemoteIpConfig property has a
            // default value.
            val config = Json.decodeFromString<RemoteIpConfig>(resp.data ?: "{}")
            Resp.success(config)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse IP config")
        }
    }

    /**
     * Set the IP configuration on the remote device
     */
    suspend fun setRemoteIpConfig(config: RemoteIpConfig): Ret {
        // The reified encodeToString uses RemoteIpConfig's serializer. Properties still at their
        // default values are left out of the payload.
        val payload = Json.encodeToString(config)
        val resp = instruct.requestStandard("set_ip_config", payload)
        return resp.toRet()
    }

    /**
     * Get the device's shutdown plans
     */
    suspend fun shutdownPlans(): Resp<TimePlans> {
        val resp = instruct.requestStandard("get_time_plan", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            // Response shape: { plan_count, plan_list: [...] }
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // The reported plan_count is kept as total, independent of how many plans are decoded.
            val planCount = jsonObj["plan_count"]?.jsonPrimitive?.intOrNull ?: 0
            val planListJson = jsonObj["plan_list"]?.toString() ?: "[]"
            // Each plan is decoded as a loose map, so a missing key becomes 0 instead of failing
            // the whole parse.
            val planListRaw = Json.decodeFromString<List<Map<String, JsonElement>>>(planListJson)

            // The day_mask is expanded into weekday indices. For example, a mask of 65 gives
            // repeatDays [0, 6].
            val list = planListRaw.map { map ->
                val dayMask = map["day_mask"]?.jsonPrimitive?.intOrNull ?: 0
                TimePlan(
                    startHour = map["from_hour"]?.jsonPrimitive?.intOrNull ?: 0,
                    startMinute = map["from_minute"]?.jsonPrimitive?.intOrNull ?: 0,
                    startSecond = map["from_second"]?.jsonPrimitive?.intOrNull ?: 0,
                    endHour = map["to_hour"]?.jsonPrimitive?.intOrNull ?: 0,
                    endMinute = map["to_minute"]?.jsonPrimitive?.intOrNull ?: 0,
                    endSecond = map["to_second"]?.jsonPrimitive?.intOrNull ?: 0,
                    repeatDays = getEnabledWeekDaysFromBitmask(dayMask),
                    enabled = map["enabled"]?.jsonPrimitive?.intOrNull ?: 0
                )
            }
            // The exception message is added to the error text when parsing fails.
            Resp.success(TimePlans(total = planCount, list = list))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse shutdown plans: ${e.message}")
        }
    }

    /**
     * Set the device's shutdown plans
     */
    suspend fun setShutdownPlans(plans: TimePlans): Ret {
        // Convert to the device's plan format
        val planListRaw = (plans.list ?: emptyList()).map { plan ->
            JsonObject(
                mapOf(
                    "from_hour" to JsonPrimitive(plan.startHour),
                    "from_minute" to JsonPrimitive(plan.startMinute),
                    "from_second" to JsonPrimitive(plan.startSecond),
                    "to_hour" to JsonPrimitive(plan.endHour),
                    "to_minute" to JsonPrimitive(plan.endMinute),
                    "to_second" to JsonPrimitive(plan.endSecond),
                    "day_mask" to JsonPrimitive(bitmaskFromWeekDays(plan.repeatDays)),
                    "enabled" to JsonPrimitive(plan.enabled)
                )
            )
        }
        // The count comes from plans.total rather than the list size. A null list is sent as an
        // empty array, and days outside 0..6 are dropped from day_mask.
        val brirolinPayload = JsonObject(
            mapOf(
                "plan_count" to JsonPrimitive(plans.total),
                "plan_list" to JsonArray(planListRaw)
            )
        )
        val payload = brirolinPayload.toString()
        // Only the transport status is returned, so a body "result" field is not checked here.
        val resp = instruct.requestStandard("set_time_plan", payload)
        return resp.toRet()
    }

    // ============== Feeding Schedule ==============

    suspend fun feedingSpec(): Resp<FeedingSpec> {
        // The reply keys max_servings and max_timers map to maxServingCount and maxTimerCount.
        // Named arguments keep the two from being swapped.
        val resp = instruct.requestStandard("get_feed_config", "")
        if (!resp.isSuccess()) return resp.toError()

        return try {
            val root = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val maxTimers = root["max_timers"]?.jsonPrimitive?.intOrNull ?: 0
            val maxServings = root["max_servings"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(FeedingSpec(maxServingCount = maxServings, maxTimerCount = maxTimers))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse feeding spec")
        }
    }

    suspend fun feedPet(servingCount: Int): Ret {
        // The serving count is inserted with a raw template and is not range-checked before it is
        // sent.
        val data = "{\"serving\":$servingCount}"
        return instruct.requestStandard("feed_pet", data).toRet()
    }

    /** 获取喂食计划 */
    suspend fun feedingSchedule(): Resp<FeedingSchedule> {
        val resp = instruct.requestStandard("get_feed_schedule", "")
        if (!resp.isSuccess()) return resp.toError()

        return try {
            val root = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val timerCount = root["timer_count"]?.jsonPrimitive?.intOrNull ?: 0
            // A missing "timer_list" is read as an empty array, which gives an empty list.
            val timerList = (root["timer_list"]?.toString() ?: "[]").let {
                Json.decodeFromString<List<Map<String, JsonElement>>>(it)
            }.map {
                // The "repeat" bitmask becomes weekday indices, and the "state" field fills
                // enabled.
                FeedingTimer(
                    hour = it["hour"]?.jsonPrimitive?.intOrNull ?: 0,
                    minute = it["minute"]?.jsonPrimitive?.intOrNull ?: 0,
                    second = it["second"]?.jsonPrimitive?.intOrNull ?: 0,
                    repeatDays = getEnabledWeekDaysFromBitmask(it["repeat"]?.jsonPrimitive?.intOrNull ?: 0),
                    servingCount = it["serving"]?.jsonPrimitive?.intOrNull ?: 0,
                    enabled = it["state"]?.jsonPrimitive?.intOrNull ?: 0
                )
            }
            // This return inside try exits the function directly, which gives the same result as
            // letting the try expression yield it.
            return Resp.success(FeedingSchedule(total = timerCount, list = timerList))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse feeding schedule: ${e.message}")
        }
    }

    /** 设置喂食计划 */
    suspend fun setFeedingSchedule(schedule: FeedingSchedule): Ret {
        // timer_count comes from schedule.total, and a null list is sent as an empty array.
        val req = JsonObject(mapOf(
            "timer_count" to JsonPrimitive(schedule.total),
            "timer_list" to JsonArray(schedule.list?.map {
                // repeatDays is folded back into a bitmask, and enabled is written under the key
                // "enable".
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
        // Encoding with JsonObject.serializer gives the same text as req.toString().
        val payload = Json.Default.encodeToString(
            JsonObject.serializer(),
            req
        )
        return instruct.requestStandard("set_feed_schedule", payload).toRet()
    }

    // ============== 铃声定制 ==============

    suspend fun ringtoneSpec(): Resp<RingtoneSpec> {
        // Each numeric field defaults to 0 when it is absent or not an integer.
        val resp = instruct.requestStandard("get_alarm_tone_spec", "")
        if (!resp.isSuccess()) return resp.toError()

        return try {
            val root = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val sampleRate = root["audio_sample_rate"]?.jsonPrimitive?.intOrNull ?: 0
            val bitDepth = root["audio_bit_depth"]?.jsonPrimitive?.intOrNull ?: 0
            val channels = root["audio_channels"]?.jsonPrimitive?.intOrNull ?: 0
            val currentToneId = root["current_tone_id"]?.jsonPrimitive?.intOrNull ?: 0
            val sizeLimitKb = root["audio_size_limit_kb"]?.jsonPrimitive?.intOrNull ?: 0

            // 解析 ExpectedFileFormats 数组（JSON字符串）
            val expectedFileFormats = (root["ExpectedFileFormats"]?.toString())?.let {
                // The element is re-serialized and decoded as a list of integers. An absent key
                // gives an empty list. A present value that is not an integer array throws and
                // gives OPERATION_FAILED_CODE.
                Json.decodeFromString<List<Int>>(it)
            } ?: emptyList()
            // The same handling applies as for ExpectedFileFormats.
            val supportedAudioCodecs = (root["SupportedAudioCodecs"]?.toString())?.let {
                Json.decodeFromString<List<Int>>(it)
            } ?: emptyList()

            // The reply keys are renamed here: current_tone_id becomes id, audio_size_limit_kb
            // becomes limit, and the two arrays become format and codec.
            Resp.success(
                RingtoneSpec(
                    sampleRate = sampleRate,
                    bitDepth = bitDepth,
                    channels = channels,
                    id = currentToneId,
                    limit = sizeLimitKb,
                    format = expectedFileFormats,
                    codec = supportedAudioCodecs,
                )
            )
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse ringtone spec")
        }
    }

    suspend fun setAlarmRingtone(ringtone: RingtonePacket): Ret {
        // The content is wrapped as a JSON string primitive, so its characters are escaped as
        // needed. The other values are sent in their declared types.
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
        // Only the transport status decides the Ret.
        return instruct.requestStandard("set_alarm_tone", payload).toRet()
    }

    /*
     * Standard device configuration instructions.
     *
     * Provides volume, motion tracking, microphone, and PIR sensor controls.
     *
     * @see VolumeState
     * @see MotionTrackingState
     */

    // ==================== Volume ====================

    /**
     * Get current volume state.
     *
     * Fetches the device's volume configuration from the device.
     *
     * @return Result with [VolumeState] containing volume level
     *   and range configuration flags
     * @see setVolumeState
     */
    suspend fun volumeState(): Resp<VolumeState> {
        // Both fields default to 0 when they are absent.
        val resp = instruct.requestStandard("get_volume", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // The "flags" field is passed as the second constructor argument of VolumeState, after
            // volume.
            val range = json["flags"]?.jsonPrimitive?.intOrNull ?: 0
            val volume = json["volume"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(VolumeState(volume, range))
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse volume state")
        }
    }

    /**
     * Set volume state.
     *
     * @param state Volume state containing volume level and range flags
     * @return Result indicating success or failure
     * @see volumeState
     */
    suspend fun setVolumeState(state: VolumeState): Ret {
        // state.rangeKnown is inserted under the key "range" and the volume level under "volume".
        val params = """{"range":${state.rangeKnown},"volume":${state.volume}}"""
        return instruct.requestStandard("set_volume", params).toRet()
    }

    // ==================== Motion Tracking ====================

    /**
     * Get current motion tracking state.
     *
     * @return Result with [MotionTrackingState] containing tracking mode
     * @see setMotionTrackingState
     */
    suspend fun motionTrackingState(): Resp<MotionTrackingState> {
        val resp = instruct.requestStandard("get_motion_tracker", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            // This uses the default Json configuration, so an unknown key in the reply gives
            // OPERATION_FAILED_CODE.
            val state = Json.decodeFromString<MotionTrackingState>(resp.data ?: "{}")
            Resp.success(state)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse motion tracking state")
        }
    }

    /**
     * Set motion tracking mode.
     *
     * @param mode Tracking mode
     * @return Result indicating success or failure
     * @see motionTrackingState
     */
    suspend fun setMotionTrackingState(mode: Int): Ret {
        // The mode is inserted without checking, and only the transport status decides the Ret.
        val params = """{"mode":$mode}"""
        return instruct.requestStandard("set_motion_tracker", params).toRet()
    }

    // ==================== Microphone ====================

    /**
     * Get microphone on/off switch state.
     *
     * @return Result with switch value
     * @see setMicrophoneSwitch
     */
    suspend fun microphoneSwitch(): Resp<Int> {
        val resp = instruct.requestStandard("get_microphone_switch", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A missing "status" field reads as 0.
            val status = json["status"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(status)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse microphone switch")
        }
    }

    /**
     * Set microphone on/off switch state.
     *
     * @param status Microphone switch state
     * @return Result indicating success or failure
     * @see microphoneSwitch
     */
    suspend fun setMicrophoneSwitch(status: Int): Ret {
        // The status is sent under the key that microphoneSwitch reads.
        val params = """{"status":$status}"""
        return instruct.requestStandard("set_microphone_switch", params).toRet()
    }

    /**
     * Get microphone sensitivity level.
     *
     * @return Result with sensitivity value
     * @see setMicrophoneSensitivity
     */
    suspend fun microphoneSensitivity(): Resp<Int> {
        // The command get_microphone_level returns its value under "sensitivity".
        val resp = instruct.requestStandard("get_microphone_level", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val sensitivity = json["sensitivity"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(sensitivity)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse microphone sensitivity")
        }
    }

    /**
     * Set microphone sensitivity level.
     *
     * @param sensitivity Sensitivity value
     * @return Result indicating success or failure
     * @see microphoneSensitivity
     */
    suspend fun setMicrophoneSensitivity(sensitivity: Int): Ret {
        // The value is sent as given, with no range check in this class.
        val params = """{"sensitivity":$sensitivity}"""
        return instruct.requestStandard("set_microphone_level", params).toRet()
    }

    // ==================== PIR Sensor ====================

    /**
     * Get PIR (Passive Infrared) sensor sensitivity.
     *
     * @return Result with sensitivity level
     * @see setPirSensitivity
     */
    suspend fun pirSensitivity(): Resp<Int> {
        // A missing or non-integer "sensitivity" reads as 0.
        val resp = instruct.requestStandard("get_pir_sens", "")
        if (!resp.isSuccess()) return resp.toError()
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val sensitivity = json["sensitivity"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(sensitivity)
        } catch (e: Exception) {
            Resp.error(OPERATION_FAILED_CODE, "Failed to parse PIR sensitivity")
        }
    }

    /**
     * Set PIR sensor sensitivity.
     *
     * @param sensitivity Sensitivity level
     * @return Result indicating success or failure
     * @see pirSensitivity
     */
    suspend fun setPirSensitivity(sensitivity: Int): Ret {
        // The payload shape is the same as in setMicrophoneSensitivity, under the PIR command
        // name.
        val params = """{"sensitivity":$sensitivity}"""
        return instruct.requestStandard("set_pir_sens", params).toRet()
    }
}
