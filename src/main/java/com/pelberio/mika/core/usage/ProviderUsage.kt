package com.pelberio.mika.core.usage

import kotlinx.serialization.Serializable

/** A provider's recorded usage, model by model. */
@Serializable
data class ProviderUsage(
    val providerId: String,
    val name: String,
    val models: List<ModelUsage> = emptyList(),
)
