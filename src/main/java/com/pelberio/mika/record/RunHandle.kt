package com.pelberio.mika.record

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunMetricsStore
import com.pelberio.mika.core.record.RunSink
import java.io.File

/**
 * One run's open record: events are appended to its events.jsonl as they come, screenshots
 * written beside them. [close] writes the run's summary and metrics; later events are dropped.
 */
class RunHandle internal constructor(
    val runId: String,
    private val dir: File,
    private val metrics: RunMetricsStore,
) : RunSink {
    private val events = mutableListOf<RunEvent>()
    private var closed = false

    @Synchronized
    override fun event(e: RunEvent) {
        if (closed) return
        events += e
        runCatching {
            dir.mkdirs()
            File(dir, RunStore.EVENTS).appendText(RunStore.JSON.encodeToString(RunEvent.serializer(), e) + "\n")
        }
    }

    @Synchronized
    override fun media(mediaId: Int, png: ByteArray) {
        if (closed) return
        runCatching {
            val screens = File(dir, RunStore.SCREENS).apply { mkdirs() }
            File(screens, "$mediaId.png").writeBytes(png)
        }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        val started = events.filterIsInstance<RunEvent.TaskStarted>().firstOrNull()
        val summary = RunSummary(
            id = runId,
            goal = started?.goal.orEmpty(),
            startedAtMs = started?.atMs ?: events.firstOrNull()?.atMs ?: System.currentTimeMillis(),
            endedAtMs = events.filterIsInstance<RunEvent.TaskEnded>().lastOrNull()?.atMs ?: System.currentTimeMillis(),
            criteria = events.filterIsInstance<RunEvent.Criteria>().lastOrNull()?.criteria ?: emptyList(),
            outcome = events.filterIsInstance<RunEvent.TaskEnded>().lastOrNull()?.outcome,
            judged = events.filterIsInstance<RunEvent.OutcomeJudged>().lastOrNull()?.outcome,
            verdict = events.filterIsInstance<RunEvent.Verifier>().lastOrNull()?.verdict,
        )
        runCatching {
            dir.mkdirs()
            File(dir, RunStore.SUMMARY).writeText(RunStore.JSON.encodeToString(RunSummary.serializer(), summary))
        }
        runCatching { metrics.save(RunMetrics.of(events, runId)) }
    }
}
