/*
 * Fetches the cloud video index for one device and date with a GET request, then wraps it in a
 * Resp. Request failures and unparseable bodies both become error responses.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Resp

object StorageService {
    /**
     * 获取指定日期内的录像记录。
     *
     * 接口：GET /v2/cloud/videos/{device_id}/{date}
     *
     * @param deviceId 设备 ID
     * @param date 日期
     */
    suspend fun listRecords(deviceId: String, date: String?): Resp<CloudRecordIndexPacket> {
        val resp = Http.create()
            .path("/v2/cloud/videos/$deviceId/$date")
            .get()

        // A failed request keeps its own code, and a null message becomes "Unknown Error".
        if (!resp.success) return Resp.error(resp.code, resp.message ?: "Unknown Error")

        // Blank or undecodable bodies make the parser return null instead of throwing, and a null
        // result from toResp falls back to error code -1.
        return resp.toResp { s ->
            if (s.isNullOrEmpty()) null else try {
                Http.json.decodeFromString(CloudRecordIndexPacket.serializer(), s)
            } catch (e: Exception) {
                null
            }
        } ?: Resp.error(-1, "Failed to parse response")
    }
}
