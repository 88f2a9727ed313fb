package com.brirolin.ai.rapid.kit

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class InstructStandard(private val instruct: Instruct) {

    // Get/Set PTZ Position
    suspend fun currentPtzPosition(channel: Int = 0): Resp<PtzPosition> {
        // Channel 0 leaves the field out, so the request carries an empty object.
        val param = if (channel != 0) "{\"channel\":$channel}" else "{}"
        val resp = instruct.requestStandard("get_ptz_position", param)
        if (!resp.isSuccess) return resp.toError()

        try {
            // Null data is parsed as an empty object, so every coordinate falls back to 0.0. A
            // body that is not a JSON object throws and becomes error 20.
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A missing or non-numeric value reads as 0.0, which looks the same as a real zero
            // coordinate.
            val x = jsonObj["x"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val y = jsonObj["y"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val z = jsonObj["z"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            return Resp.success(PtzPosition(x, y, z))
        } catch (e: Exception) {
            return Resp.error(20, "Failed to parse position")
        }
    }

    suspend fun setPtzPosition(position: PtzPosition, channel: Int = 0): Ret {
        val param = buildJsonObject {
            put("x", position.x)
            put("y", position.y)
            put("z", position.z)
            // The channel key is only added when it is non-zero, matching currentPtzPosition.
            if (channel != 0) put("channel", channel)
        }
        val jsonParam = param.toString()
        return instruct.requestStandard("set_ptz_position", jsonParam).toRet()
    }

    // Quality Control
    suspend fun quality(channel: Int = 0): Resp<List<Quality>> {
        val resp = instruct.requestStandard("quality", "")
        if (!resp.isSuccess) return resp.toError()

        try {
            // The default Json rejects unknown keys, so one extra field in any item fails the
            // whole list with error 20. Null data yields an empty list.
            val jsonArr = Json.decodeFromString(ListSerializer(Quality.serializer()), resp.data ?: "[]")
            return Resp.success(jsonArr)
        } catch (e: Exception) {
            return Resp.error(20, "Failed to parse quality data")
        }
    }

    // Channel Management
    suspend fun setPrimaryChannel(channel: Int): Ret {
        val param = "{\"channel\":$channel}"
        return instruct.requestStandard("set_primary_channel", param).toRet()
    }

    suspend fun primaryChannel(): Resp<Int> {
        val resp = instruct.requestStandard("get_primary_channel", "")
        if (!resp.isSuccess) return resp.toError()

        try {
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A missing or non-integer channel reports 0.
            val channel = jsonObj["channel"]?.jsonPrimitive?.intOrNull ?: 0
            return Resp.success(channel)
        } catch (e: Exception) {
            return Resp.error(20, "Failed to parse channel")
        }
    }

    // Ability
    suspend fun ability(): Resp<Ability> {
        val resp = instruct.requestStandard("abilities", "")
        if (!resp.isSuccess) return resp.toError()

        try {
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // These are null when absent. If present but not an object, jsonObject throws and the
            // call returns error 20.
            val feature = jsonObj["feature"]?.jsonObject?.toMap()
            val setting = jsonObj["setting"]?.jsonObject?.toMap()
            return Resp.success(Ability(feature, setting))
        } catch (e: Exception) {
            return Resp.error(20, "Failed to parse ability")
        }
    }

    // Reboot
    suspend fun reboot(): Ret {
        return instruct.requestStandard("reboot", "").toRet()
    }

    // Storage
    suspend fun storageFormat(timeout: Int = 60): Ret {
        val param = "{\"timeout\":$timeout}"
        return instruct.requestStandard("card_format", param).toRet()
    }

    suspend fun storageState(): Resp<StorageState> {
        val resp = instruct.requestStandard("card_state", "")
        if (!resp.isSuccess) return resp.toError()

        try {
            val jsonObj = Json.parseToJsonElement(resp.data ?: "{}").jsonObject
            // A size above Int range or a fractional value makes intOrNull return null, so it
            // reports 0, the same as a missing field.
            val total = jsonObj["total"]?.jsonPrimitive?.intOrNull ?: 0
            val free = jsonObj["free"]?.jsonPrimitive?.intOrNull ?: 0
            return Resp.success(StorageState(total, free))
        } catch (e: Exception) {
            return Resp.error(20, "Failed to parse storage state")
        }
    }

}
