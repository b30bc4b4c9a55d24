package com.pelberio.mika.record

import android.content.Context
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunMetricsStore
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The stored summary of an ended run, written when its record closes. */
@Serializable
data class RunSummary(
    val id: String,
    val goal: String,
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val criteria: List<String> = emptyList(),
    val outcome: String? = null,
    val judged: String? = null,
    val verdict: String? = null,
)

/**
 * The runs' records on disk, one folder per run under `filesDir/runs`: the event stream
 * (events.jsonl, one [RunEvent] a line), the screenshots (screens/<id>.png) and, once the run
 * ended, its summary (summary.json). Usage metrics are kept beside them in [metrics].
 */
class RunStore(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "runs")
    private val external = context.applicationContext.getExternalFilesDir("runs")

    val metrics: RunMetricsStore = RunMetricsStore(File(dir, "metrics"))

    /** Starts the record of [runId]; the handle takes its events and screenshots. */
    fun open(runId: String): RunHandle = RunHandle(runId, folder(runId), metrics)

    /** Adds [event] to the end of [runId]'s record. */
    fun append(runId: String, event: RunEvent) {
        val folder = folder(runId).apply { mkdirs() }
        File(folder, EVENTS).appendText(JSON.encodeToString(RunEvent.serializer(), event) + "\n")
    }

    fun events(runId: String): List<RunEvent> {
        val file = File(folder(runId), EVENTS)
        if (!file.isFile) return emptyList()
        return file.readLines().mapNotNull { line ->
            line.takeIf { it.isNotBlank() }?.let { runCatching { JSON.decodeFromString(RunEvent.serializer(), it) }.getOrNull() }
        }
    }

    /** Summaries of ended runs, newest first. */
    fun list(): List<RunSummary> =
        (dir.listFiles() ?: emptyArray())
            .mapNotNull { f -> File(f, SUMMARY).takeIf { it.isFile } }
            .mapNotNull { runCatching { JSON.decodeFromString(RunSummary.serializer(), it.readText()) }.getOrNull() }
            .sortedByDescending { it.startedAtMs }

    fun screen(runId: String, screenshotId: Int): File = File(File(folder(runId), SCREENS), "$screenshotId.png")

    /** The run's usage lines (the `usage` state events), one a line. */
    @kotlin.jvm.Throws(java.io.IOException::class)
    fun usageLog(runId: String): String =
        events(runId).filterIsInstance<RunEvent.State>().filter { it.code == "usage" }
            .joinToString("\n") { "${it.atMs} ${it.detail}" }

    /** Copies a finished run's folder to external storage, for debug builds. */
    fun mirrorToExternal(runId: String) {
        val target = external ?: return
        runCatching { folder(runId).copyRecursively(File(target, safe(runId)), overwrite = true) }
    }

    private fun folder(runId: String) = File(dir, safe(runId))

    internal companion object {
        const val EVENTS = "events.jsonl"
        const val SCREENS = "screens"
        const val SUMMARY = "summary.json"
        val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
