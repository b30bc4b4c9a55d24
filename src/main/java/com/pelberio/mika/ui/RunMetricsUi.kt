/*
 * Compose screens for run metrics: an expandable time breakdown for a single run, and a stats page
 * covering many runs. RunStatsScreen loads every stored run off the main thread, trims the list to
 * the selected range, aggregates it with RunStats.of, and passes plain values and callbacks to
 * RunStatsContent. RunStatsContent only renders, so it can be driven directly with ready-made
 * stats. Copy and share both serialize the same trimmed list with RunMetricsStore.export and
 * report the result with a toast.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunMetricsStore
import com.pelberio.mika.core.record.RunStats
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run-metrics UI surfaces: the single-run breakdown (behind an expander)
 * and the aggregated stats page.
 */

@Composable
fun RunMetricsSummary(m: RunMetrics) {
    val c = MikaTheme.colors
    // rememberSaveable keeps the expanded flag across configuration changes and process
    // recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { open = !open }
            .testTag("run-metrics-summary")
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(RunMetricsCopy.summaryLine(m), color = c.ink2, style = MikaType.caption)
        Text(
            if (open) tr(R.string.collapse) else tr(R.string.metrics_where_time),
            modifier = Modifier.padding(top = 2.dp),
            color = c.accent,
            style = MikaType.hint,
        )
    }
    // Breakdown rows are emitted after the clickable Column rather than inside it, so tapping a
    // row does not collapse the section.
    if (open) {
        RunMetricsCopy.breakdown(m).forEach { (k, v) ->
            ListRow(null, k) { RowValue(v) }
        }
    }
}

@Composable
fun RunStatsScreen(store: RunMetricsStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // Index into RunMetricsCopy.RANGES and RANGE_LABELS, which share positions; it is saved across
    // recreation like the expander flag.
    var range by rememberSaveable { mutableIntStateOf(1) }
    // Starts as null and reloads whenever the store instance changes; store.all() runs on the IO
    // dispatcher so reading does not block the UI thread.
    val all by produceState<List<RunMetrics>?>(null, store) {
        value = withContext(Dispatchers.IO) { store.all() }
    }
    // Stays null while loading. A null cap means the whole list; otherwise takeLast keeps the
    // final entries, e.g. a cap of 10 over 25 runs keeps runs 16 through 25.
    val picked = remember(all, range) {
        val list = all ?: return@remember null
        val cap = RunMetricsCopy.RANGES[range]
        if (cap != null) list.takeLast(cap) else list
    }
    // The empty state must not show before the async `all()` resolves.
    val loaded = all != null
    // An empty selection yields null stats, so RunStats.of is never called with an empty list and
    // the content shows the empty note.
    val stats = remember(picked) { picked?.takeIf { it.isNotEmpty() }?.let(RunStats::of) }
    // The export callbacks use picked, so exported JSON matches the chosen range; they do nothing
    // while loading.
    RunStatsContent(
        stats = stats,
        range = range,
        onRange = { range = it },
        onCopy = { picked?.let { copyJson(context, it) } },
        onShare = { picked?.let { shareJson(context, it) } },
        onBack = onBack,
        loaded = loaded,
    )
}

/**
 * Stateless renderer; loaded defaults to true so callers that already hold stats skip the loading
 * branch.
 */
@Composable
fun RunStatsContent(
    stats: RunStats?,
    range: Int,
    onRange: (Int) -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onBack: () -> Unit,
    loaded: Boolean = true,
) {
    PageScaffold(title = RunMetricsCopy.STATS_TITLE, onBack = onBack) {
        // Tags are built from RANGES, one per option, with "all" standing in for the uncapped
        // entry, so tag order follows label order.
        SegmentedControl(
            options = RunMetricsCopy.RANGE_LABELS,
            selected = range,
            onSelect = onRange,
            tags = RunMetricsCopy.RANGES.map { "run-stats-range-${it ?: "all"}" },
        )

        if (!loaded) return@PageScaffold // loading: show nothing, not the empty state
        if (stats == null) {
            EmptyNote(RunMetricsCopy.STATS_EMPTY, Modifier.padding(top = 48.dp))
            return@PageScaffold
        }

        GroupLabel(tr(R.string.metrics_overview))
        GroupCard {
            // Only the first row of each card gets first = true.
            RunMetricsCopy.statsRows(stats).forEachIndexed { i, (k, v) ->
                ListRow(null, k, first = i == 0) { RowValue(v) }
            }
        }
        GroupLabel(tr(R.string.metrics_time_split))
        GroupCard {
            RunMetricsCopy.splitRows(stats).forEachIndexed { i, (k, v) ->
                ListRow(null, k, first = i == 0) { RowValue(v) }
            }
        }
        GroupLabel(tr(R.string.metrics_export))
        GroupCard {
            // The plural form is chosen from stats.runs, the number of runs that were aggregated.
            ListRow(
                null,
                title = trPlural(R.plurals.metrics_summary_of, stats.runs),
                subtitle = tr(R.string.metrics_summary_sub),
                first = true,
            )
            RowActions {
                MikaButton(RunMetricsCopy.COPY, onCopy, Modifier.testTag("run-stats-copy"), size = ButtonSize.Small)
                MikaButton(RunMetricsCopy.SHARE, onShare, Modifier.testTag("run-stats-share"), kind = ButtonKind.Tonal, size = ButtonSize.Small)
            }
        }
        FooterNote(RunMetricsCopy.STATS_NOTE)
    }
}

/**
 * Any exception from exporting or from setting the clip is caught and turned into the failure
 * toast instead of crashing the screen.
 */
private fun copyJson(context: Context, list: List<RunMetrics>) {
    runCatching {
        val cb = context.getSystemService(ClipboardManager::class.java)
        cb?.setPrimaryClip(
            ClipData.newPlainText(RunMetricsCopy.STATS_TITLE, RunMetricsStore.export(list)),
        )
    }.onSuccess {
        Toast.makeText(context, RunMetricsCopy.copied(list.size), Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, RunMetricsCopy.EXPORT_FAILED, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A chooser wraps the send intent so the user picks the target app; an exception thrown while
 * building the export or starting the activity shows the failure toast.
 */
private fun shareJson(context: Context, list: List<RunMetrics>) {
    runCatching {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, RunMetricsStore.export(list))
        context.startActivity(Intent.createChooser(send, RunMetricsCopy.STATS_TITLE))
    }.onFailure {
        Toast.makeText(context, RunMetricsCopy.EXPORT_FAILED, Toast.LENGTH_SHORT).show()
    }
}
