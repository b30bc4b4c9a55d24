package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel

/**
 * A saved connection to a model service: its endpoint, the models it listed ([models] null = never
 * listed), the models a probe saw call a tool ([verifiedModels]) and those typed by hand
 * ([typedModels]). [signIn] tells sign-in providers apart; [savedUntested] marks a provider saved
 * without a passing probe.
 */
data class Provider(
    val id: String,
    val name: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    val models: List<ListedModel>? = null,
    val sessionHeader: String? = null,
    val verifiedModels: Set<String> = emptySet(),
    val typedModels: Set<String> = emptySet(),
    val signIn: String? = null,
    val savedUntested: Boolean = false,
    val contextSettings: Map<String, ModelContextSettings> = emptyMap(),
    val visionOverrides: Map<String, Boolean> = emptyMap(),
) {
    /** Connection identity: kind, base URL and name. */
    val key: String get() = ProviderConnection.keyOf(kind, baseUrl, name)

    /** Whether [model] has not yet proven it calls a tool on this provider. */
    fun untested(model: String): Boolean =
        model !in verifiedModels && (savedUntested || model in typedModels)
}
