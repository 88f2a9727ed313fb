/*
 * Posts a device ID and push channel to /v2/push/id and returns the response as a Ret; only the
 * aliyun and apple channel constants are accepted.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Http
import com.brirolin.ai.rapid.kit.Ret

object PushNotificationService {

    /// 阿里云的推送令牌
    const val NOTIFICATION_CHANNEL_ALIYUN = "aliyun"

    /// 苹果的推送令牌
    const val NOTIFICATION_CHANNEL_APPLE = "apple"

    /**
     * 关联推送令牌到设备
     *
     * @param deviceID 设备ID
     * @param notificationChannel 推送令牌所属渠道，可用值请参考以 NOTIFICATION_CHANNEL_ 开头的常量
     */
    suspend fun associate(deviceID: String?, notificationChannel: String?): Ret {
        // A null channel also fails this check, but a null deviceID is passed on to param without
        // a check.
        if (notificationChannel != NOTIFICATION_CHANNEL_ALIYUN &&
            notificationChannel != NOTIFICATION_CHANNEL_APPLE
        ) {
            // Code -1 marks this local rejection, made before any request is sent.
            return Ret.error(-1, "Invalid notification channel. Must be either 'aliyun' or 'apple'")
        }

        return Http.create()
            .path("/v2/push/id")
            .param("id", deviceID)
            .param("channel", notificationChannel)
            .post()
            .toRet()
    }
}
