package com.brirolin.ai.rapid.kit

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

public class InstructStandard private constructor(private val instruct: Instruct) {
    
    companion object {
        // 错误码常量
        private const val ERROR_CODE = -1
        private const val SUCCESS_CODE = 0
        private const val PLATFORM_ERROR_CODE = 30
        private const val OPERATION_FAILED_CODE = 20
    }


    /* ------------------------------------------------------------------------------------------------------------------
     * 销毁
    -------------------------------------------------------------------------------------------------------------------*/
    public fun destroy() {
        instruct.destroy()
    }
    
    /**
     * 通用错误处理方法
     */
    private fun parseCommonRet(resp: Resp<String>): Ret {
        return if (resp.isSuccess()) {
            // 检查 result 字段，0 表示成功
            try {
                val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
                // A missing or non-integer "result" field counts as success, and so does a null
                // body, which is parsed as "{}".
                val result = jsonObj["result"]?.jsonPrimitive?.intOrNull ?: 0
                if (result == 0) {
                    Ret.success()
                } else {
                    Ret.error(result, "Operation failed with result: $result")
                }
            } catch (e: Exception) {
                // A body that is not a JSON object maps to OPERATION_FAILED_CODE (20), never to an
                // exception.
                Ret.error(OPERATION_FAILED_CODE, "Failed to parse result")
            }
        } else {
            // A failed request keeps its own error code and is not parsed.
            resp.toRet()
        }
    }
    
    private fun getEnabledWeekDaysFromBitmask(bitmask: Int): List<Int> {
        val weekDays = mutableListOf<Int>()
        for (i in 0 until 7) {
            // Bit i marks day i, e.g. bitmask 5 (0b101) gives [0, 2]. Bits above 6 are ignored.
            if (bitmask and (1 shl i) != 0) {
                weekDays.add(i)
            }
        }
        return weekDays
    }

    private fun bitmaskFromWeekDays(weekDays: List<Int>): Int {
        var bitmask = 0
        for (weekDay in weekDays) {
            // Days outside 0..6 are dropped without error. Duplicates set the same bit, so [0, 2,
            // 2] gives 5.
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
        return instruct.requestStandard("keep_awake", "").toRet()
    }
    
    public suspend fun leaveAwake(): Ret {
        return instruct.requestStandard("leave_awake", "").toRet()
    }

    // ------------------------------------------------------------------------------------------------------------------
    // PTZ
    // ------------------------------------------------------------------------------------------------------------------
    
    public suspend fun ptzReset(channel: Int = 0): Ret {
        // Channel 0 sends no "channel" key and leaves the choice to the device. The same applies
        // to every channel parameter below.
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("ptz_reset", param).toRet()
    }
    
    public suspend fun ptzStopMoving(channel: Int = 0): Ret {
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("ptz_stop_moving", param).toRet()
    }
    
    public suspend fun ptzMoveByStep(direction: Direction, channel: Int = 0): Ret {
        val params = mutableMapOf<String, Any>(
            "direction" to direction.value
        )
        if (channel != 0) {
            params["channel"] = channel
        }
        val jsonStr = Json.encodeToString(params)
        return instruct.requestStandard("ptz_move_by_step", jsonStr).toRet()
    }
    
    public suspend fun ptzMoveByContinuous(direction: Direction, channel: Int = 0): Ret {
        val params = mutableMapOf<String, Any>(
            "direction" to direction.value
        )
        if (channel != 0) {
            params["channel"] = channel
        }
        val jsonStr = Json.encodeToString(params)
        return instruct.requestStandard("ptz_move_by_continuous", jsonStr).toRet()
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Zoom
    // ------------------------------------------------------------------------------------------------------------------
    
    public suspend fun zoomInContinuous(channel: Int = 0): Ret {
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("zoom_in_continuous", param).toRet()
    }
    
    public suspend fun zoomOutContinuous(channel: Int = 0): Ret {
        val param = if (channel == 0) "{}" else """{"channel":$channel}"""
        return instruct.requestStandard("zoom_out_continuous", param).toRet()
    }
    
    public suspend fun zoomStop(channel: Int = 0): Ret {
        // There is no zoom-specific stop command. Stopping all PTZ movement also ends a continuous
        // zoom.
        return ptzStopMoving(channel)
    }
    
    public suspend fun zoomRatio(channel: Int = 0): Resp<Double> {
        val posResp = currentPtzPosition(channel)
        return if (posResp.isSuccess()) {
            // A successful response without a position reports a ratio of 0.0 rather than an
            // error.
            val value = posResp.data?.z ?: 0.0
            Resp.success(value)
        } else {
            posResp.toError()
        }
    }
    
    // x and y of -1.0 leave the pan and tilt position unchanged
    public suspend fun setZoomRatio(ratio: Double, channel: Int = 0): Ret {
        return setPtzPosition(PtzPosition(-1.0, -1.0, ratio), channel)
    }

}
