package com.brirolin.ai.rapid.kit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Standard device configuration instructions.
 *
 * Provides volume, motion tracking, microphone, and PIR sensor controls.
 *
 * @see VolumeState
 * @see MotionTrackingState
 */
class InstructStandard private constructor(private val instruct: Instruct) {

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
        val resp = instruct.requestStandard("get_volume", "")
        // Request failures are passed through unchanged, and only successful replies are parsed.
        if (!resp.isSuccess) return resp.toError()
        return try {
            // Null data becomes an empty object, so every field falls back to 0. A reply that is
            // not a JSON object throws and is reported as error 20.
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A missing or non-integer field also yields 0, which cannot be told apart from a real
            // 0.
            val range = json["flags"]?.jsonPrimitive?.intOrNull ?: 0
            val volume = json["volume"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(VolumeState(volume, range))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse volume state")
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
        // The values are Ints interpolated directly, so the body is always valid JSON.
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
        if (!resp.isSuccess) return resp.toError()
        return try {
            // The default Json configuration rejects unknown keys and missing required fields, so
            // any extra field in the device reply ends up as error 20 rather than being ignored.
            val state = Json.decodeFromString<MotionTrackingState>(resp.data ?: "{}")
            Resp.success(state)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse motion tracking state")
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
        if (!resp.isSuccess) return resp.toError()
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val status = json["status"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(status)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse microphone switch")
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
        val resp = instruct.requestStandard("get_microphone_level", "")
        if (!resp.isSuccess) return resp.toError()
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val sensitivity = json["sensitivity"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(sensitivity)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse microphone sensitivity")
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
        val resp = instruct.requestStandard("get_pir_sens", "")
        if (!resp.isSuccess) return resp.toError()
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            val sensitivity = json["sensitivity"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(sensitivity)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse PIR sensitivity")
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
        val params = """{"sensitivity":$sensitivity}"""
        return instruct.requestStandard("set_pir_sens", params).toRet()
    }

    // Companion object for factory method
    companion object {
        /**
         * Create InstructStandard instance.
         */
        fun create(pipe: Pipe): InstructStandard {
            return InstructStandard(Instruct.create(pipe))
        }

        /**
         * Build date-range JSON for list-record-index APIs.
         * @param date Date in format "yyyy-MM-dd"
         */
        internal fun buildListRecordIndexParams(date: String): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next
            // month instead of failing. Trailing text after the date is ignored, and unparseable
            // input throws ParseException from parse itself.
            val parsedDate = sdf.parse(date) ?: throw IllegalArgumentException("Invalid date format")

            // Both the formatter and this calendar use the default time zone, so the bounds are
            // local midnight and local end of day for that date.
            val calendar = Calendar.getInstance()
            calendar.time = parsedDate

            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // The value is in epoch seconds. On a day without a clock change, endTime minus
            // startTime is 86399. On a daylight-saving switch day it is 3600 more or less.
            val startTime = calendar.timeInMillis / 1000L

            // Same calendar date, so the end bound is the last whole second of the day, counted
            // inclusively.
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 0)
            val endTime = calendar.timeInMillis / 1000L

            return """{"start_time":$startTime,"end_time":$endTime}"""
        }
    }
}
