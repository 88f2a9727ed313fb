/*
 * Declares the serializable body returned by the binding status request, mapping JSON "device_id"
 * to deviceId.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BindedResp(@SerialName("device_id") val deviceId:String? = null )
