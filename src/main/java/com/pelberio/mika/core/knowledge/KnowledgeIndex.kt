package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The bundled guide index (knowledge/index.json): `{"guides": [IndexEntry…]}`. Each kind has its
 * directory under knowledge/ and its main document name.
 */
object KnowledgeIndex {
    val KINDS: Set<String> = setOf("skill", "app", "site")

    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class Index(val version: Int = 1, val guides: List<IndexEntry> = emptyList())

    /** The entries of a valid index with a known kind and a usable name; a bad index gives none. */
    fun decode(text: String): List<IndexEntry> =
        runCatching { json.decodeFromString(Index.serializer(), text).guides }.getOrDefault(emptyList())
            .filter { it.kind in KINDS && NAME.matches(it.name) }
            .distinctBy { it.kind to it.name }

    /** The main document of a guide of [kind]. */
    fun fileOf(kind: String): String = when (kind) {
        "skill", "personal" -> "SKILL.md"
        else -> "GUIDE.md"
    }

    /** The resource directory of [kind]'s guides. */
    fun dirOf(kind: String): String = when (kind) {
        "skill" -> "knowledge/skills"
        "app" -> "knowledge/apps"
        "site" -> "knowledge/sites"
        else -> "knowledge/$kind"
    }

    private val NAME = Regex("[a-z0-9][a-z0-9._-]{0,63}")
}
