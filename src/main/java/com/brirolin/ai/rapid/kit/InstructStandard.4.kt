package com.brirolin.ai.rapid.kit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * This class caches no values, so every getter sends a fresh request and reflects the device at
 * call time.
 */
class InstructStandard internal constructor(ipc: IPC) {

    private val instruct: Instruct = Instruct(ipc)

    /**
     * Get the LED state.
     * @return The response containing the "status" value, 0 if missing.
     */
    suspend fun ledState(): Resp<Int> {
        val resp = instruct.requestStandard("get_led_state", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            // A successful response with null data is read as an empty object, so the getter
            // succeeds with 0 instead of failing.
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            // A missing, null or non-integer "status" also yields 0, so a 0 result can't be told
            // apart from a malformed reply.
            Resp.success(json.jsonObject["status"]?.jsonPrimitive?.intOrNull ?: 0)
        } catch (e: Exception) {
            // Reached when the data is not valid JSON or is not an object, or "status" is an
            // object or array. Every parse failure in this class returns code 20.
            Resp.error(20, "Failed to parse LED state")
        }
    }

    /**
     * Set the LED state.
     * @param state The target state.
     * @return The response converted to a result.
     */
    suspend fun setLedState(state: Int): Ret {
        // Because state is an Int, the interpolation always forms valid JSON; for example, 1 gives
        // {"status":1}.
        val param = "{\"status\":$state}"
        return instruct.requestStandard("set_led_state", param).toRet()
    }

    /**
     * Get the device switch state.
     * @return The response containing the "status" value, 0 if missing.
     */
    suspend fun deviceSwitch(): Resp<Int> {
        val resp = instruct.requestStandard("get_device_switch", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            Resp.success(json.jsonObject["status"]?.jsonPrimitive?.intOrNull ?: 0)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse device switch")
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
        val resp = instruct.requestStandard("get_power_hz", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            Resp.success(json.jsonObject["mode"]?.jsonPrimitive?.intOrNull ?: 0)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse power Hz")
        }
    }

    /**
     * Set the power frequency mode.
     * @param mode The target mode.
     * @return The parsed response.
     */
    suspend fun setPowerHz(mode: Int): Ret {
        val param = "{\"mode\":$mode}"
        return parseCommonRet(instruct.requestStandard("set_power_hz", param))
    }

    /**
     * Get the night vision mode.
     * @return The response containing the mode and support values.
     */
    suspend fun nightVision(): Resp<NightVision> {
        val resp = instruct.requestStandard("get_night_vision_mode", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            val json = Json.parseToJsonElement(resp.data ?: "{}")
            val obj = json.jsonObject
            // Each field falls back to 0 on its own, so a reply holding only "mode" still succeeds
            // with support 0.
            val mode = obj["mode"]?.jsonPrimitive?.intOrNull ?: 0
            val support = obj["support"]?.jsonPrimitive?.intOrNull ?: 0
            Resp.success(NightVision(mode, support))
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse night vision")
        }
    }

    /**
     * Set the night vision mode.
     * @param mode The target mode.
     * @return The parsed response.
     */
    suspend fun setNightVision(mode: Int): Ret {
        val param = "{\"mode\":$mode}"
        return parseCommonRet(instruct.requestStandard("set_night_vision_mode", param))
    }

    /**
     * Get the motion detection state.
     * @return The response containing enabled state and sensitivity.
     */
    suspend fun motionDetectState(): Resp<MotionDetectState> {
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
            Resp.error(20, "Failed to parse motion detect state")
        }
    }

    /**
     * Set the motion detection state.
     * @param enabled The target enabled state.
     * @param sensitivity The target sensitivity value.
     * @return The parsed response.
     */
    suspend fun setMotionDetectState(enabled: Int, sensitivity: Int): Ret {
        // Both values are Ints, so the body is always valid JSON; for example, enabled 1 and
        // sensitivity 50 give {"enable":1,"sensitivity":50}.
        val param = "{\"enable\":$enabled,\"sensitivity\":$sensitivity}"
        return parseCommonRet(instruct.requestStandard("set_motion_detect_sensitivity", param))
    }

}
