/*
 * Serializable holder for a list of categories, which defaults to empty when the key is absent.
 */
package com.brirolin.ai.rapid.kit.service

import kotlinx.serialization.Serializable

@Serializable
data class Categories(
    val list: List<Category> = emptyList()
)
