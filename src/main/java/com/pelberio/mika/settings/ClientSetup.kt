package com.pelberio.mika.settings

/**
 * Optional client settings.
 *
 *  - [headers]          extra request headers.
 *  - [maxOutputTokens]  optional output cap; null when unset.
 *  - [reasoningEffort]  optional reasoning effort value; null when unset.
 *  - [thinkingTypes]    optional list of thinking types; null when unset.
 */
data class ClientSetup(
    val headers: Map<String, String> = emptyMap(),
    val maxOutputTokens: Int? = null,
    val reasoningEffort: String? = null,
    val thinkingTypes: List<String>? = null,
)
