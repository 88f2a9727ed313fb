/*
 * Holds local push settings, decoded with kotlinx serialization, and builds them from a
 * RemotePushConfigure by copying its enable, interval and undisturbed values and turning its
 * switches into a tag list.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocalPushConfigure(
    @SerialName("global_status")
    val enable: Boolean? = null,
    val interval: Int? = null,
    val undisturbed: PushUndisturbed? = null,
    @SerialName("tag")
    val tagWhichNeedToPush: List<String>? = null,
) {
    companion object {
        // Keeps only the category labels of the enabled switches.
        fun fromRemote(remote: RemotePushConfigure): LocalPushConfigure {
            // A null switcher yields null tags rather than an empty list; switches (true,"news"),
            // (null,"ads") and (true,null) give ["news"].
            val tags = remote.switcher?.filter { it.enable == true }?.mapNotNull { it.categoryLabel }
            return LocalPushConfigure(
                enable = remote.enable,
                interval = remote.interval,
                undisturbed = remote.undisturbed,
                tagWhichNeedToPush = tags,
            )
        }
    }
}
