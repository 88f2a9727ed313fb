/*
 * Wraps three device firmware requests on the shared Http builder: two status queries that decode
 * one device's JSON entry, and one upgrade request. Each query returns early with the response's
 * code and message when the request fails. Otherwise it parses the body as an object keyed by
 * device id and decodes only that entry. A missing entry or any exception while parsing gives an
 * error with code -1. FirmwareStatePolling calls queryUpgradeStatus repeatedly while it waits for
 * an upgrade.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.Ret
import kotlinx.serialization.json.jsonObject

internal object FirmwareService {
    /**
     * Sends device_id as a POST parameter and reads this device's entry from the body; for
     * deviceId abc it decodes the value under the key "abc".
     */
    suspend fun queryCurrentVersion(
        deviceId: String
    ): Resp<FirmwareVersion> {
        val response = Http.create()
            .path("/v2/device/upgrade")
            .param("device_id", deviceId)
            .post()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        try {
            // A null body is parsed as an empty object, which has no entry for the device and so
            // ends in the "No response" error below.
            val firmwareVersion = Http.json.parseToJsonElement(response.data ?: "{}")
                .jsonObject[deviceId]?.let { deviceJson ->
                    Http.json.decodeFromJsonElement(
                        FirmwareVersion.serializer(),
                        deviceJson.jsonObject
                    ).apply {
                        // An available entry whose version is null or empty is dropped, so callers
                        // see available set only when it names a version.
                        if (this.available?.version.isNullOrEmpty()) {
                            this.available = null
                        }
                    }
                } ?: return Resp.error(-1, "No response for device $deviceId")
            return Resp.success(firmwareVersion)
        } catch (e: Exception) {
            // 捕获解析异常，返回自定义错误
            return Resp.error(-1, "Failed to decode response")
        }
    }

    suspend fun queryUpgradeStatus(
        deviceId: String
    ): Resp<DeviceUpgradeStatus> {
        // Here the device id goes in the path, but the result is still looked up under the device
        // id key in the body.
        val response = Http.create()
            .path("/v2/device/upgrade/$deviceId")
            .get()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        try {
            val upgradeStatus = Http.json.parseToJsonElement(response.data ?: "{}")
                .jsonObject[deviceId]?.let { deviceJson ->
                    Http.json.decodeFromJsonElement(
                        DeviceUpgradeStatus.serializer(),
                        deviceJson.jsonObject
                    )
                } ?: return Resp.error(-1, "No response for device $deviceId")
            return Resp.success(upgradeStatus)
        } catch (e: Exception) {
            // 捕获解析异常，返回自定义错误
            return Resp.error(-1, "Failed to decode response")
        }
    }


    /**
     * immediate defaults to true and is sent as immediate_upgrade; the body is not decoded, and
     * the result comes straight from toRet.
     */
    suspend fun performUpgrade(
        deviceId: String,
        version: String,
        immediate: Boolean = true
    ): Ret {
        val response = Http.create()
            .path("/v2/device/upgrade/$deviceId")
            .param("version", version)
            .param("immediate_upgrade", immediate)
            .post()
        return response.toRet()
    }
}
