/*
 * Serializable holder for two integers, mode and support, stored as given with no range checks.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class NightVision(val mode: Int, val support: Int)
