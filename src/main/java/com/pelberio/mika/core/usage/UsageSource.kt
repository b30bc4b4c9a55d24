package com.pelberio.mika.core.usage

/** Whose tokens a metered call spent: the provider, its model, and the purpose. */
data class UsageSource(
    val providerId: String,
    val providerName: String,
    val model: String,
    val purpose: UsagePurpose,
)
