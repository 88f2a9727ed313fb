package com.brirolin.ai.rapid.kit

import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class InstructStandard(
    private val instruct: Instruct
) {
    companion object

    /**
     * Get info on the currently connected WiFi network
     */
    suspend fun currentWifi(): Resp<CurrentWifi> {
        val resp = instruct.requestStandard("get_wifi_info", "")
        if (!resp.isSuccess()) {
            return resp.toError()
        }
        return try {
            // Null data is decoded as an empty object, so any failure surfaces as a parse error
            // rather than a null result.
            val wifi = Json.decodeFromString<CurrentWifi>(resp.data ?: "{}")
            Resp.success(wifi)
        } catch (e: Exception) {
            // Error code 20 marks a bad response body. Request failures are returned earlier
            // through toError.
            Resp.error(20, "Failed to parse WiFi info")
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
            val number = jsonObj["number"]?.jsonPrimitive?.intOrNull ?: 0
            val listJson = jsonObj["list"]?.toString() ?: "[]"
            // The list is decoded only when "number" is positive, so a missing, zero or
            // non-integer count drops any entries the device sent.
            val list = if (number > 0) {
                Json.decodeFromString<List<NearbyWifi>>(listJson)
            } else {
                emptyList()
            }
            Resp.success(
                NearbyWifiPacket(
                    number = number,
                    list = list.ifEmpty { null }
                )
            )
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse WiFi list")
        }
    }

    /**
     * Update WiFi configuration on the remote device
     *
     * @param ssid The WiFi network SSID
     * @param password The WiFi password
     */
    suspend fun updateRemoteWifi(ssid: String, password: String): Ret {
        // buildJsonObject escapes the values, so quotes or backslashes in the SSID or password
        // keep the payload valid JSON.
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
            val config = Json.decodeFromString<RemoteIpConfig>(resp.data ?: "{}")
            Resp.success(config)
        } catch (e: Exception) {
            Resp.error(20, "Failed to parse IP config")
        }
    }

    /**
     * Set the IP configuration on the remote device
     */
    suspend fun setRemoteIpConfig(config: RemoteIpConfig): Ret {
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
            val planCount = jsonObj["plan_count"]?.jsonPrimitive?.intOrNull ?: 0
            val planListJson = jsonObj["plan_list"]?.toString() ?: "[]"
            // Every plan_list element must be a JSON object; any other element throws, and the
            // whole call returns error 20.
            val planListRaw = Json.decodeFromString<List<Map<String, JsonElement>>>(planListJson)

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
            // The total comes from plan_count as sent, not from the list size, so the two can
            // disagree.
            Resp.success(TimePlans(total = planCount, list = list))
        } catch (e: Exception) {
            // Unlike the other parse errors, this message includes the exception text.
            Resp.error(20, "Failed to parse shutdown plans: ${e.message}")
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
        // plan_count is taken from plans.total, not from the list size; a null list sends an empty
        // array with that count unchanged.
        val brirolinPayload = JsonObject(
            mapOf(
                "plan_count" to JsonPrimitive(plans.total),
                "plan_list" to JsonArray(planListRaw)
            )
        )
        val payload = brirolinPayload.toString()
        val resp = instruct.requestStandard("set_time_plan", payload)
        return resp.toRet()
    }

}
