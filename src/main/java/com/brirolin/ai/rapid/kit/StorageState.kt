/*
 * Holds two serializable integer storage figures, total and free.
 */
package com.brirolin.ai.rapid.kit

import kotlinx.serialization.Serializable

@Serializable
data class StorageState(
    val total: Int,
    val free: Int
)
