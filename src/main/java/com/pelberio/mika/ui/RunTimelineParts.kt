package com.pelberio.mika.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/** Writes the run's event log to [uri], off the main thread; a failed write is toasted. */
internal suspend fun exportLog(context: Context, vm: RunTimelineViewModel, uri: Uri) {
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { it.write(vm.eventLog().toByteArray()) } != null
        }.getOrDefault(false)
    }
    if (!ok) Toast.makeText(context, context.getString(R.string.timeline_export_failed), Toast.LENGTH_SHORT).show()
}

/** The run's kept detailed trace (debug builds only): how many model calls it holds. Nothing when none was kept. */
@Composable
internal fun RunTraceCard(vm: RunTimelineViewModel) {
    if (!DetailedTraces.supportedBuild) return
    val context = LocalContext.current
    val calls by produceState<Int?>(null, vm.runId) {
        value = withContext(Dispatchers.IO) {
            val file = File(File(context.applicationContext.filesDir, "traces"), RunStore.safe(vm.runId) + ".json")
            if (!file.isFile) null
            else runCatching { (Json.parseToJsonElement(file.readText()) as? JsonArray)?.size }.getOrNull()
        }
    }
    calls?.let { n ->
        GroupCard { ListRow(null, title = stringResource(R.string.dev_traces), detail = n.toString(), first = true) }
    }
}
