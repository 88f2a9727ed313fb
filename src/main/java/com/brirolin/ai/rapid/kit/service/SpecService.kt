/*
 * Wraps device endpoints under /v2 as suspend functions that build a request with Http.create(),
 * add params, send it with patch, post or get, and turn the reply into Ret or Resp. Batch lookups
 * join device IDs into one comma-separated device_id param, parse the body as a JSON object keyed
 * by device ID and decode each value with that type's serializer. Each single-device lookup calls
 * its batch counterpart with a one-element list and picks its own ID out of the resulting map.
 * Device info and paging share one private list request. The object keeps no fields of its own.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.Ret
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject

object SpecService {

    /**
     * 修改设备名称
     *
     * @param deviceId 设备 ID
     * @param newName  设备名称
     *
     * @return [Ret] 返回结果
     */
    suspend fun deviceRename(
        deviceId: String,
        newName: String
    ): Ret = Http.create()
        .path("/v2/device/name")
        .param("device_id", deviceId)
        .param("name", newName)
        .patch()
        .toRet()


    /**
     * 修改设备所表示的时区
     *
     * @param deviceId 设备 ID
     * @param time     完整的当前时间
     * @param zone     当前时区
     */
    suspend fun deviceUpdateTimezone(
        deviceId: String,
        time: String,
        zone: String
    ): Ret = Http.create()
        .path("/v2/device/tz")
        .param("device_id", deviceId)
        .param("time", time)
        .param("zone", zone)
        .patch()
        .toRet()


    /**
     * 批量获取设备的电池状态
     *
     * @param deviceList 设备 ID 列表
     */
    suspend fun deviceBatteryStatusList(
        deviceList: List<String>
    ): Resp<Map<String, BatteryStatus>> {
        // For ["a", "b"] this gives "a,b"; an empty list gives an empty string, which is still
        // passed to param as device_id.
        val deviceIds = deviceList.joinToString(",")
        val data = Http.create()
            .path("/v2/stats/battery")
            .param("device_id", deviceIds)
            .post()
        // A failed request returns before any parsing, keeping the request's code and using a
        // fixed text when its message is null.
        if (!data.success) return Resp.error(data.code, data.message ?: "Unknown Error")
        return data.toResp {
            // A null or empty body makes the converter return null rather than an empty map.
            if (it.isNullOrEmpty()) return@toResp null
            // Any exception drops the whole map to null, so a body that is not a JSON object, or a
            // single entry that is not an object or does not decode as BatteryStatus, loses every
            // device in the batch.
            try {
                val jsonObject = Http.json.parseToJsonElement(it).jsonObject
                val result = mutableMapOf<String, BatteryStatus>()
                jsonObject.forEach { entry ->
                    val item = Http.json.decodeFromJsonElement(
                        BatteryStatus.serializer(),
                        entry.value.jsonObject
                    )
                    // Keys are kept exactly as the server sent them, which is why the
                    // single-device lookup needs an exact ID match.
                    result[entry.key] = item
                }
                result
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * 获取设备的电池状态
     *
     * @param deviceId 设备 ID
     */
    suspend fun deviceBatteryStatus(deviceId: String): Resp<BatteryStatus> {
        val response = deviceBatteryStatusList(listOf(deviceId))
        if (!response.success)
            // The code may be null here, in which case it falls back to -1.
            return Resp.error(response.code ?: -1, response.message ?: "Unknown Error")
        // The batch map is keyed by device ID, so a successful call whose body has no entry under
        // this ID still ends as error -1, "No response for <id>".
        val device = response.data?.get(deviceId)
        if (device == null)
            return Resp.error(-1, "No response for $deviceId")
        return Resp.success(device)
    }


    /**
     * 批量获取设备在线状态
     *
     * @param deviceList 设备 ID 列表
     */
    suspend fun deviceOnlineStatusList(
        deviceList: List<String>
    ): Resp<Map<String, OnlineStatus>> {
        // Same flow as the battery batch, decoding each entry as OnlineStatus, with the same
        // all-or-nothing handling of bad entries.
        val deviceIds = deviceList.joinToString(",")
        val data = Http.create()
            .path("/v2/device/online")
            .param("device_id", deviceIds)
            .post()
        if (!data.success) return Resp.error(data.code, data.message ?: "Unknown Error")
        return data.toResp {
            if (it.isNullOrEmpty()) return@toResp null
            try {
                val jsonObject = Http.json.parseToJsonElement(it).jsonObject
                val result = mutableMapOf<String, OnlineStatus>()
                jsonObject.forEach { entry ->
                    val item = Http.json.decodeFromJsonElement(
                        OnlineStatus.serializer(),
                        entry.value.jsonObject
                    )
                    result[entry.key] = item
                }
                result
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * 获取设备在线状态
     *
     * @param deviceId 设备 ID
     */
    suspend fun deviceOnlineStatus(deviceId: String): Resp<OnlineStatus> {
        // A one-ID batch; a successful call whose map is null or lacks this exact key ends as
        // error -1.
        val response = deviceOnlineStatusList(listOf(deviceId))
        if (!response.success) {
            return Resp.error(response.code ?: -1, response.message ?: "Unknown Error")
        }
        val device = response.data?.get(deviceId)
        if (device == null) return Resp.error(-1, "No response for $deviceId")
        return Resp.success(device)
    }


    /**
     * 批量获取缩略图信息
     *
     * @param deviceList 设备 ID 列表
     */
    suspend fun deviceThumbnailList(
        deviceList: List<String>
    ): Resp<Map<String, Thumbnail>> {
        // Same flow as the battery batch, decoding each entry as Thumbnail.
        val deviceIds = deviceList.joinToString(",")
        val data = Http.create()
            .path("/v2/device/thumbnail")
            .param("device_id", deviceIds)
            .post()
        if (!data.success) return Resp.error(data.code, data.message ?: "Unknown Error")
        return data.toResp {
            if (it.isNullOrEmpty()) return@toResp null
            try {
                val jsonObject = Http.json.parseToJsonElement(it).jsonObject
                val result = mutableMapOf<String, Thumbnail>()
                jsonObject.forEach { entry ->
                    val item = Http.json.decodeFromJsonElement(
                        Thumbnail.serializer(),
                        entry.value.jsonObject
                    )
                    result[entry.key] = item
                }
                result
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * 获取缩略图信息
     *
     * @param deviceId 设备 ID
     */
    suspend fun deviceThumbnail(deviceId: String): Resp<Thumbnail> {
        // Same single-ID pattern as deviceOnlineStatus, with a -1 fallback for a null code.
        val response = deviceThumbnailList(listOf(deviceId))
        if (!response.success) {
            return Resp.error(response.code ?: -1, response.message ?: "Unknown Error")
        }
        val device = response.data?.get(deviceId)
        if (device == null) return Resp.error(-1, "No response for $deviceId")
        return Resp.success(device)
    }


    /**
     * 批量获取设备的时区状态
     *
     * @param deviceList 设备 ID 列表
     */
    suspend fun deviceTimezoneList(
        deviceList: List<String>
    ): Resp<Map<String, Timezone>> {
        // Shares its path with deviceUpdateTimezone but sends POST with only device_id, while the
        // update sends PATCH with time and zone.
        val deviceIds = deviceList.joinToString(",")
        val data = Http.create()
            .path("/v2/device/tz")
            .param("device_id", deviceIds)
            .post()
        if (!data.success) return Resp.error(data.code, data.message ?: "Unknown Error")
        return data.toResp {
            if (it.isNullOrEmpty()) return@toResp null
            try {
                val jsonObject = Http.json.parseToJsonElement(it).jsonObject
                val result = mutableMapOf<String, Timezone>()
                jsonObject.forEach { entry ->
                    val item = Http.json.decodeFromJsonElement(
                        Timezone.serializer(),
                        entry.value.jsonObject
                    )
                    result[entry.key] = item
                }
                result
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * 获取设备的时区状态
     *
     * @param deviceId 设备 ID
     */
    suspend fun deviceTimezone(deviceId: String): Resp<Timezone> {
        // Same single-ID pattern; a missing key for this ID gives error -1, "No response for
        // <id>".
        val response = deviceTimezoneList(listOf(deviceId))
        if (!response.success) {
            return Resp.error(response.code ?: -1, response.message ?: "Unknown Error")
        }
        val device = response.data?.get(deviceId)
        if (device == null) return Resp.error(-1, "No response for $deviceId")
        return Resp.success(device)
    }


    /**
     * 获取设备的设备信息
     *
     * @param deviceId 设备 ID
     */
    suspend fun devicePrimary(deviceId: String): Resp<Primary> {
        // Uses the list request with this ID and the defaults offset 0, limit 10 and an empty name
        // filter.
        val response = _primary(deviceId = deviceId)
        if (!response.success) {
            return Resp.error(response.code ?: -1, response.message ?: "Unknown Server Error")
        }
        // Takes the first listed entry; an empty or missing list still returns success with a
        // default Primary(), so a caller cannot tell "not found" apart by the code alone.
        return Resp.success(response.data?.list?.firstOrNull() ?: Primary())
    }

    /**
     * 获取信息列表
     *
     * @param offset     偏移
     * @param limit      数量
     * @param nameFilter 名称筛选
     */
    suspend fun devicePrimaryByPage(
        offset: Int = 0,
        limit: Int = 10,
        nameFilter: String = "",
    ): Resp<PrimaryByPage> = _primary(offset, limit, nameFilter)

    /**
     * Shared by devicePrimary and devicePrimaryByPage; devicePrimaryByPage leaves deviceId empty,
     * and empty strings are still passed to param.
     */
    private suspend fun _primary(
        offset: Int = 0,
        limit: Int = 10,
        nameFilter: String = "",
        deviceId: String = "",
    ): Resp<PrimaryByPage> {
        // The same deviceId goes into both uuid and device_id.
        val response = Http.create()
            .path("/v2/device/list")
            .param("uuid", deviceId)
            .param("device_id", deviceId)
            .param("name", nameFilter)
            .param("offset", offset)
            .param("limit", limit)
            .post()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Server Error")
        }
        return response.toResp {
            // An empty body or a decode failure makes the converter return null.
            if (it.isNullOrEmpty()) return@toResp null
            try {
                Http.json.decodeFromString(PrimaryByPage.serializer(), it)
            } catch (_: Exception) {
                null
            }
        } ?: Resp.success(PrimaryByPage())
    }


    /**
     * 批量获取信等设备的 ICCID
     *
     * @param deviceList 设备 ID 列表
     */
    suspend fun deviceIccIdList(
        deviceList: List<String>
    ): Resp<Map<String, DeviceIccId>> {
        val deviceIds = deviceList.joinToString(",")
        val response = Http.create()
            .path("/v2/device/iccid")
            .param("device_id", deviceIds)
            .post()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Server Error")
        }
        // Unlike the other batch calls, this parses with the default Json instance instead of
        // Http.json, and a null body falls back to "{}", which gives success with an empty map.
        val iccIds = try {
            val jsonObject = Json.parseToJsonElement(response.data ?: "{}").jsonObject
            jsonObject.mapNotNull { (deviceId, value) ->
                if (value is JsonNull) return@mapNotNull null
                // Entries decode one by one: a JsonNull value or an entry that fails to decode is
                // dropped, so {"a": {...}, "b": null} yields a map with only "a".
                try {
                    deviceId to
                            Json.decodeFromJsonElement(
                                DeviceIccId.serializer(),
                                value
                            )
                } catch (_: Exception) {
                    null
                }
            }.toMap()
        } catch (_: Exception) {
            // Only a body that cannot be parsed as a JSON object gets here, since entry failures
            // are caught inside.
            return Resp.error(-1, "Failed to parse response")
        }
        return Resp.success(iccIds)
    }

    /**
     * 获取信息信等设备的 ICCID
     *
     * @param deviceId 设备 ID
     */
    suspend fun deviceIccId(deviceId: String): Resp<DeviceIccId> {
        val response = deviceIccIdList(listOf(deviceId))
        // Checks isSuccess() where the other single-device methods read the success property.
        if (response.isSuccess()) {
            // A successful map without this exact key gives error -1.
            return response.data?.get(deviceId)?.let { Resp.success(it) }
                ?: Resp.error(-1, "No response for $deviceId")
        }
        // A failure keeps the batch's code, or -1 if it is null, and an empty message when none is
        // given.
        return Resp.error(response.code ?: -1, response.message ?: "")
    }

    /**
     * 获取 ICCID 对应的 SIM 卡信息
     *
     * @param iccId ICCID
     */
    suspend fun simCardInfo(iccId: String): Resp<SimData> {
        // iccId is inserted into the path directly, and this is the only GET request in the
        // object.
        val response = Http.create()
            .path("/v2/sim/card/$iccId")
            .get()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Server Error")
        }
        // An empty body or a SimData decode failure makes the converter return null.
        return response.toResp {
            if (it.isNullOrEmpty()) return@toResp null
            try {
                Http.json.decodeFromString(SimData.serializer(), it)
            } catch (_: Exception) {
                null
            }
        } ?: Resp.error(-1, "Failed to parse response")
    }
}
