package com.pelberio.mika.ui

/**
 * Model ids a provider has retired, by provider id. This build ships no such list, so no model is
 * marked deprecated.
 */
internal object DeprecatedModels {
    private val byProvider: Map<String, Set<String>> = emptyMap()

    fun forProvider(providerId: String): Set<String> = byProvider[providerId].orEmpty()
}

/** Model ids that have an analysed note. This build ships no notes. */
internal object ModelNotes {
    val ids: Set<String> = emptySet()
}
