/*
 * Push settings decoded with kotlinx.serialization, where any field may be absent and then stays
 * null.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys global_status and item map to enable and switcher.
 */
@Serializable
data class RemotePushConfigure(
    @SerialName("global_status")
    val enable: Boolean? = null,
    val interval: Int? = null,
    val undisturbed: PushUndisturbed? = null,

    @SerialName("item")
    val switcher: List<PushSwitch>? = null,
)
