package com.pelberio.mika.core.record

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Run metrics kept as one JSON file per run in [dir]; [all] lists them oldest first. */
class RunMetricsStore(private val dir: File) {
    @Synchronized fun save(m: RunMetrics) {
        dir.mkdirs()
        val tmp = File(dir, "${safe(m.runId)}.json.tmp")
        tmp.writeText(json.encodeToString(RunMetrics.serializer(), m))
        check(tmp.renameTo(File(dir, "${safe(m.runId)}.json"))) { "metrics rename failed" }
    }

    @Synchronized fun all(): List<RunMetrics> =
        dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { read(it) }
            .sortedBy { it.startedAtMs }

    @Synchronized fun byIds(ids: Set<String>): Map<String, RunMetrics> =
        ids.mapNotNull { id -> read(File(dir, "${safe(id)}.json"))?.let { id to it } }.toMap()

    private fun read(f: File): RunMetrics? =
        if (!f.isFile) null else runCatching { json.decodeFromString(RunMetrics.serializer(), f.readText()) }.getOrNull()

    private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** The runs as one pretty JSON array, for copying or sharing. */
        fun export(list: List<RunMetrics>): String =
            Json { prettyPrint = true; encodeDefaults = true }.encodeToString(ListSerializer(RunMetrics.serializer()), list)
    }
}
