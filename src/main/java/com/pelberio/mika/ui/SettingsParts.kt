package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.ui.components.ListRow
import java.io.File
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaInput

/** A plain text label for dialog buttons. */
@Composable
internal fun Txt(text: String) = Text(text)

/** Words the settings dialogs share. */
internal object Glossary {
    val common = Common

    object Common {
        val dismiss: String get() = tr(R.string.ok_got_it)
        val cancel: String get() = tr(R.string.common_cancel)
    }
}

/** The vision model's grounding switch on the developer page: the model's name and whether its grounding is verified. */
data class GroundingSetting(val model: String?, val verified: Boolean)

/** One developer switch: [change] gives the flags with this switch set to the value passed. */
class DevSwitch(
    val id: String,
    val title: String,
    val subtitle: String,
    val checked: Boolean,
    val change: (Boolean) -> SpeedFlags,
)

/** The developer page's switches over [SpeedFlags]: the speed group and the experiments group. */
internal object DeveloperSwitches {
    fun speed(f: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch("light-steps", tr(R.string.dev_light_steps), tr(R.string.dev_light_steps_sub), f.lightSteps) { f.copy(lightSteps = it) },
        DevSwitch("structured-compaction", tr(R.string.dev_structured_compaction), tr(R.string.dev_structured_compaction_sub), f.structuredCompaction) {
            f.copy(structuredCompaction = it)
        },
    )

    fun experimental(f: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch("parallel-tasks", tr(R.string.dev_parallel_tasks), tr(R.string.dev_parallel_tasks_sub), f.parallelTasks) { f.copy(parallelTasks = it) },
    )
}

/** Edits the network proxy url; a blank url turns the proxy off. */
@Composable
internal fun NetProxyDialog(initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var value by remember { mutableStateOf(initial) }
    MikaDialog(
        onDismissRequest = onDismiss,
        title = { Text(NetProxyCopy.TITLE) },
        text = {
            MikaInput(
                value = value,
                onValueChange = { value = it },
                hint = tr(R.string.net_proxy_hint),
                modifier = Modifier.testTag("net-proxy-input"),
            )
        },
        confirmButton = { TextButton(onClick = { onSave(value) }) { Txt(tr(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Txt(Glossary.common.cancel) } },
    )
}

/**
 * The developer page's trace rows: how many detailed traces are kept (debug builds keep one per
 * traced run under filesDir/traces), with a way to delete them.
 */
@Composable
internal fun ColumnScope.TraceSettingsRows() {
    val context = LocalContext.current
    val dir = remember(context) { File(context.filesDir, "traces") }
    var count by remember { mutableIntStateOf(dir.listFiles()?.size ?: 0) }
    ListRow(
        null,
        title = tr(R.string.dev_traces),
        subtitle = if (DetailedTraces.supportedBuild) tr(R.string.dev_traces_sub, count) else tr(R.string.dev_traces_unsupported),
        first = true,
        trailing = {
            if (count > 0) {
                TextButton(onClick = { dir.deleteRecursively(); count = dir.listFiles()?.size ?: 0 }) {
                    Txt(tr(R.string.dev_traces_clear))
                }
            }
        },
    )
}
