/*
 * Serializable packet holding a total count and a NearbyWifi list that defaults to null when
 * absent.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class NearbyWifiPacket(val total: Int, val list: List<NearbyWifi>? = null)
