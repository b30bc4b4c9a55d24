package com.pelberio.mika.record

import android.content.Context
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.core.trace.RunTrace
import com.pelberio.mika.core.trace.TraceStore
import java.io.File
import kotlinx.serialization.json.JsonArray

/**
 * Detailed traces (every model call with its exact payloads) for runs started with a trace
 * ticket, kept under `filesDir/traces/<runId>.json` when the run ends. Debug builds only.
 */
class DetailedTraces(context: Context) : TraceStore {
    private val dir = File(context.applicationContext.filesDir, "traces")

    /** The trace of run [runId]; a run without a ticket is traced in memory but not kept. */
    fun start(ticket: Long?, runId: String): RunTrace = RunTrace(runId).also { trace ->
        if (ticket != null && supportedBuild) synchronized(kept) { kept += trace.runId }
    }

    override fun finish(trace: RunTrace) {
        if (!synchronized(kept) { kept.remove(trace.runId) }) return
        runCatching {
            dir.mkdirs()
            File(dir, RunStore.safe(trace.runId) + ".json").writeText(JsonArray(trace.calls).toString())
        }
    }

    private val kept = mutableSetOf<String>()

    companion object {
        /** Only debug builds record detailed traces. */
        val supportedBuild: Boolean get() = BuildConfig.DEBUG
    }
}
