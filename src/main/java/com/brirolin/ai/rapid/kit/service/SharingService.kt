/*
 * Wraps the device-sharing endpoints under /v2/share, sending one request per call through a fresh
 * Http.create() builder with no state kept between calls. Methods that read data (overview,
 * generateInvitation, peekInvitation) first return the server's code and message if the call
 * fails, then parse the JSON body and report -1 "Failed to decode response" when parsing fails.
 * Methods that only perform an action hand the response to toRet(). Each call is independent, so
 * no call order is required.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Resp
import com.brirolin.ai.rapid.kit.Ret
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SharingService {
    suspend fun overview(deviceId: String): Resp<SharingOverview> {
        val response = Http.create().path("/v2/share/${deviceId}").get()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        // The lambda turns an empty body or a SharingOverview decode exception into null instead
        // of throwing.
        return response.toResp {
            if (it.isNullOrEmpty()) {
                null
            } else {
                try {
                    Http.json.decodeFromString<SharingOverview>(it)
                } catch (e: Exception) {
                    null
                }
            }
        } ?: Resp.error(-1, "Failed to decode response")
    }

    suspend fun to(deviceId: String, userId: Int? = null, userName: String? = null): Ret {
        // A userId above zero or a userName must be given, or no request is sent.
        if ((userId == null || userId <= 0) && userName == null) {
            return Ret.error(-1, "userId and userName cannot be both null")
        }
        // A positive userId takes precedence and is sent with deviceId as form params. Otherwise
        // deviceId goes into the path with the username, so userId = 0 with userName = "a" posts
        // to /v2/share/{deviceId}.
        val response = if (userId == null || userId <= 0) {
            Http.create().path("/v2/share/${deviceId}")
                .param("username", userName ?: "").post()
        } else {
            Http.create().path("/v2/share/user-id")
                .param("device_id", deviceId)
                .param("user_id", userId.toString()).post()
        }
        return response.toRet()
    }

    suspend fun generateInvitation(deviceId: String, expiredSeconds: Int = 600): Resp<String> {
        val response = Http.create()
            .path("/v2/share/code/${deviceId}/$expiredSeconds").get()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        return try {
            // A null body is read as "{}", so it ends up as the decode error below. A body that is
            // not a JSON object also lands there, because jsonObject throws and the catch handles
            // it.
            val content =
                Http.json.parseToJsonElement(response.data ?: "{}").jsonObject["code"]?.jsonPrimitive?.content
            if (content != null) {
                Resp.success(content)
            } else {
                Resp.error(-1, "Failed to decode response")
            }
        } catch (e: Exception) {
            Resp.error(-1, "Failed to decode response")
        }
    }

    suspend fun peekInvitation(code: String): Resp<InviteCodeDetail> {
        val response = Http.create().path("/v2/share/code").param("code", code).post()
        if (!response.success) {
            return Resp.error(response.code, response.message ?: "Unknown Error")
        }
        return response.toResp {
            if (it.isNullOrEmpty()) {
                null
            } else {
                // As in overview, a body that fails to decode becomes null.
                try {
                    Http.json.decodeFromString<InviteCodeDetail>(it)
                } catch (e: Exception) {
                    null
                }
            }
        } ?: Resp.error(-1, "Failed to decode response")
    }

    suspend fun acceptInvitation(code: String): Ret = Http.create().path("/v2/share/using-code")
        .param("code", code).post().toRet()

    /**
     * shareId and shareType are sent as string form params.
     */
    suspend fun removeRecipient(deviceId: String, shareId: Int, shareType: Int): Ret =
        Http.create().path("/v2/share/cancel/${deviceId}")
            .param("share_id", shareId.toString())
            .param("share_type", shareType.toString())
            .post().toRet()

    suspend fun leaveSharing(deviceId: String): Ret =
        Http.create().path("/v2/share/quit/${deviceId}")
            .delete().toRet()

    /**
     * The share id goes into the path, and rejectRequest below uses the same shape.
     */
    suspend fun acceptRequest(shareId: String): Ret =
        Http.create().path("/v2/share/acceptance/${shareId}")
            .post().toRet()

    suspend fun rejectRequest(shareId: String): Ret =
        Http.create().path("/v2/share/rejection/${shareId}")
            .post().toRet()

    suspend fun requestSharing(deviceId: String): Ret =
        Http.create().path("/v2/share/application/${deviceId}")
            .post().toRet()
}
