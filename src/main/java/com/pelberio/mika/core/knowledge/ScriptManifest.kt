package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A guide's scripts/manifest.json: `{"scripts": [{"file", "runnable", "network", "description"}]}`.
 * Only listed scripts may run; [Entry.network] ones need the sandbox's network.
 */
object ScriptManifest {
    @Serializable
    data class Entry(
        val file: String,
        val runnable: Boolean = false,
        val network: Boolean = false,
        val description: String = "",
    )

    @Serializable
    private data class Manifest(val scripts: List<Entry> = emptyList())

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(text: String): List<Entry> =
        runCatching { json.decodeFromString(Manifest.serializer(), text).scripts }.getOrDefault(emptyList())
            .filter { it.file.isNotBlank() && !it.file.startsWith("/") && ".." !in it.file.split('/') }

    /** The interpreter for a script file, by its extension; null when it has none. */
    fun interpreterFor(file: String): String? = when (file.substringAfterLast('.', "").lowercase()) {
        "py" -> "python3"
        "mjs", "js" -> "node"
        "sh" -> "sh"
        else -> null
    }

    /** Whether [entry] may run now, and why not. */
    fun effectiveRunnable(entry: Entry, network: Boolean): Pair<Boolean, String> = when {
        !entry.runnable -> false to "it is not marked runnable"
        interpreterFor(entry.file) == null -> false to "no interpreter for this file type"
        entry.network && !network -> false to "it needs the network, which is off for the sandbox"
        else -> true to ""
    }
}
