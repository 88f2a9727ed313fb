/*
 * Serializable holder for a single integer mode, carried without validation.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class Picture(val mode: Int)
