/*
 * Shows the timeline of one run: it loads a TimelineUi from the view model on the IO dispatcher
 * and keeps reloading it every second while the run is still running. A Ready state renders a
 * header card, a trace card and, when there are steps, one card holding a TimelineRow per step.
 * Loading shows only the top bar and Expired shows a note. Export goes through a document-creation
 * launcher named by vm.archiveName, and the chosen uri is handed to exportLog in a coroutine. A
 * row with a screenshot can open a Shot, which fetches its bitmap through vm.shot off the main
 * thread.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.StepItem
import com.pelberio.mika.ui.components.StepState
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 运行时间线: 运行中时每秒刷新一次。 */
@Composable
fun RunTimelineScreen(vm: RunTimelineViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // The producer is keyed on vm, so a new view model restarts the loop. The loop ends after the
    // first value that is not a running Ready state, so Loading, Expired or a finished run is
    // published once and never polled again.
    val ui by produceState<TimelineUi>(TimelineUi.Loading, vm) {
        while (true) {
            // load runs on the IO dispatcher, so a slow read never blocks composition. The next
            // load waits for this one to finish plus LIVE_REFRESH_MS, so refreshes are spaced by
            // at least one second.
            val current = withContext(Dispatchers.IO) { vm.load() }
            value = current
            // The safe cast gives null for any non-Ready state, and null != true, so those states
            // end polling exactly like a Ready header whose running flag is false.
            if ((current as? TimelineUi.Ready)?.header?.running != true) return@produceState
            delay(LIVE_REFRESH_MS)
        }
    }
    // The navigation bar inset is added to the list's bottom padding below, so the last step is
    // not drawn under the system bar.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher asks for an NDJSON document. A null uri means nothing was chosen and nothing is
    // written. The export runs in this screen's coroutine scope.
    val saveLog = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-ndjson")
    ) { uri ->
        if (uri != null) scope.launch { exportLog(context, vm, uri) }
    }

    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(stringResource(R.string.timeline_title), MikaIcons.back, onBack, stringResource(R.string.back))
            when (val s = ui) {
                // While loading, only the top bar is drawn and the body stays empty.
                TimelineUi.Loading -> Unit
                TimelineUi.Expired ->
                    EmptyNote(TimelineUi.EXPIRED_TEXT, Modifier.padding(top = 80.dp))
                is TimelineUi.Ready ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = navBottom + 16.dp),
                    ) {
                        // Fixed keys keep each list item's state tied to its role when optional
                        // items such as the steps label come and go.
                        item(key = "header") {
                            // archiveName is the suggested file name shown in the system save
                            // dialog.
                            HeaderGroup(s.header, onExport = { saveLog.launch(vm.archiveName) })
                        }
                        item(key = "trace") {
                            RunTraceCard(vm)
                        }
                        // With no steps, the label and the steps card are both left out. The
                        // header and trace still show.
                        if (s.steps.isNotEmpty()) {
                            item(key = "label") {
                                Text(
                                    stringResource(R.string.timeline_steps),
                                    style = MikaType.label, color = MikaTheme.colors.ink3,
                                    modifier = Modifier.padding(top = 10.dp, bottom = 8.dp, start = 4.dp),
                                )
                            }
                            // All steps live in a single lazy item, so they are composed together
                            // rather than one by one. For three steps, index 0 gets first, index 2
                            // gets last, and a lone step gets both.
                            item(key = "steps") {
                                GroupCard(Modifier.fillMaxWidth()) {
                                    for ((i, step) in s.steps.withIndex()) {
                                        TimelineRow(step, first = i == 0, last = i == s.steps.size - 1, vm = vm)
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }
}

/**
 * Pause between the end of one load and the start of the next while the run is live.
 */
private const val LIVE_REFRESH_MS = 1_000L

@Composable
private fun HeaderGroup(h: TimelineHeader, onExport: () -> Unit) {
    val c = MikaTheme.colors
    // The expanded state of the secondary section survives configuration changes and process
    // recreation.
    var more by rememberSaveable { mutableStateOf(false) }
    GroupCard {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 12.dp)) {
            Text(h.goal, style = MikaType.title, color = c.ink)
            if (h.criteria.isNotEmpty()) {
                Text(
                    stringResource(R.string.timeline_criteria),
                    style = MikaType.label, color = c.ink3,
                    modifier = Modifier.padding(top = 10.dp),
                )
                // Criteria are numbered only when there is more than one. ["a","b"] becomes "1. a"
                // and "2. b", while a single ["a"] shows as "a".
                for ((i, criterion) in h.criteria.withIndex()) {
                    Text(
                        if (h.criteria.size > 1) "${i + 1}. $criterion" else criterion,
                        style = MikaType.caption, color = c.ink2,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
        // When metrics exist they carry the summary, and the standalone duration row further down
        // is suppressed.
        h.metrics?.let { RunMetricsSummary(it) }
        // The step limit row appears only when a limit is set. While running it shows usage
        // against the limit, such as "3 / 20". Once finished it shows just "20".
        h.stepLimit?.let { limit ->
            ListRow(null, stringResource(R.string.timeline_step_limit)) {
                Text(
                    text = if (h.running) "${h.stepsUsed} / ${limit}" else "$limit",
                    style = MikaType.caption,
                    color = MikaTheme.colors.ink2,
                )
            }
        }
        // While running, the outcome row shows a small spinner with the running phrase. Otherwise
        // it shows the outcome phrase, using the ok color only for the outcome "done".
        if (h.running) {
            ListRow(null, stringResource(R.string.timeline_outcome)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.padding(end = 5.dp).size(11.dp),
                    )
                    Text(
                        ChatCopy.statusPhrase("running"),
                        style = MikaType.caption,
                        color = MikaTheme.colors.ink2,
                    )
                }
            }
        } else {
            ListRow(null, stringResource(R.string.timeline_outcome)) {
                Text(
                    ChatCopy.statusPhrase(h.outcome),
                    style = MikaType.caption,
                    color = if (h.outcome == "done") MikaTheme.colors.ok else MikaTheme.colors.ink2,
                )
            }
        }
        // The verdict is compared with the localized verify_none text, and the check row is hidden
        // when they match. A null tone falls back to ink2.
        if (h.verdict != stringResource(R.string.verify_none)) {
            ListRow(null, stringResource(R.string.timeline_check)) {
                val colors = MikaTheme.colors
                Text(
                    h.verdict,
                    style = MikaType.caption,
                    color = when (h.verdictTone) {
                        TagTone.Ok -> colors.ok
                        TagTone.Warn -> colors.warn
                        TagTone.Bad -> colors.bad
                        null -> colors.ink2
                    },
                )
            }
        }
        // Duration is shown only when there is no metrics summary, and only when a duration value
        // exists.
        if (h.metrics == null) {
            h.duration?.let { duration ->
                ListRow(null, stringResource(R.string.timeline_duration)) {
                    Text(
                        duration,
                        style = MikaType.caption,
                        color = MikaTheme.colors.ink2,
                    )
                }
            }
        }

        // Tapping this row calls onExport, which opens the save dialog with the archive name.
        ListRow(
            null,
            stringResource(R.string.timeline_export),
            stringResource(R.string.timeline_export_hint),
            onClick = onExport,
        ) {
            Icon(
                MikaIcons.share,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MikaTheme.colors.accent,
            )
        }
        // 更多(次要): 调用统计/忆因/口径, 默认折叠。
        ListRow(null, stringResource(R.string.timeline_more), onClick = { more = !more }) {
            Icon(
                if (more) MikaIcons.chevronUp else MikaIcons.chevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MikaTheme.colors.ink3,
            )
        }
        // The collapsed section holds the model call counts, the list of used memory items when
        // any exist, and a timing note.
        if (more) {
            ListRow(null, stringResource(R.string.timeline_model_calls)) {
                Text(
                    stringResource(R.string.timeline_action_calls, h.stepCalls, h.summaryCalls),
                    style = MikaType.caption,
                    color = MikaTheme.colors.ink2,
                )
            }
            if (h.usedMemory.isNotEmpty()) {
                ListRow(null, stringResource(R.string.timeline_memory_used)) {
                    Text(
                        trPlural(R.plurals.timeline_memory_count, h.usedMemory.size),
                        style = MikaType.caption,
                        color = MikaTheme.colors.ok,
                    )
                }
                Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
                    h.usedMemory.forEach { memory ->
                        Text(
                            "· $memory",
                            style = MikaType.hint, color = c.ink2,
                            modifier = Modifier.padding(top = 3.dp),
                        )
                    }
                }
            }
            Text(
                stringResource(R.string.timeline_timing_note),
                style = MikaType.hint, color = c.ink3,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TimelineRow(s: TimelineStep, first: Boolean, last: Boolean, vm: RunTimelineViewModel) {
    val c = MikaTheme.colors
    // Keyed on the step number, so each step keeps its own toggle and a reused slot does not carry
    // over another step's state.
    var showShot by rememberSaveable(s.step) { mutableStateOf(false) }
    // A step counts as failed only when its result starts with the localized error prefix. A null
    // result yields null == true, which is false, so the step shows as Done.
    val failed = s.result?.startsWith(stringResource(R.string.result_error_prefix)) == true
    val state = if (failed) StepState.Failed else StepState.Done
    // The row is clickable only when a screenshot exists. Tapping it flips the screenshot toggle.
    StepItem(
        state, first, last,
        Modifier.then(if (s.screenshotId != null) Modifier.clickable { showShot = !showShot } else Modifier),
        20.dp,
    ) {
        Column(Modifier.fillMaxWidth().padding(top = 11.dp, bottom = 11.dp, end = 16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    stringResource(R.string.step_number, s.step),
                    style = MikaType.label, color = c.ink3,
                )
                // Without activities, the headline joins tool and detail with " · " and drops
                // nulls, so tool "tap" with detail null gives "tap". With activities the text is
                // empty, but the weighted Text still takes the space, which keeps the result
                // right-aligned.
                Text(
                    if (s.activities.isEmpty()) {
                        listOfNotNull(s.tool, s.detail).joinToString(" · ")
                    } else {
                        ""
                    },
                    style = MikaType.body, color = c.ink, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // The result is capped at one line and 120dp. Failure color wins first. Only an
                // exact match with the localized result_effective text gets the ok color, and
                // anything else is ink3.
                s.result?.let { result ->
                    Text(
                        result,
                        style = MikaType.caption,
                        color = when {
                            failed -> c.bad
                            result == stringResource(R.string.result_effective) -> c.ok
                            else -> c.ink3
                        },
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 8.dp).widthIn(max = 120.dp),
                    )
                }
            }
            // timingLabel formats the step's timing, and the label is shown for every step.
            Text(
                RunTimelineViewModel.timingLabel(s.timing),
                style = MikaType.hint,
                color = c.ink3,
                modifier = Modifier.padding(top = 2.dp),
            )
            if (s.said.isNotEmpty()) {
                Text(s.said, style = MikaType.caption, color = c.ink2,
                    modifier = Modifier.padding(top = 3.dp))
            }
            // Each activity becomes one line. A count above 1 replaces the label with the
            // pluralized viewed-times text. A blank target and a blank effect label are dropped.
            // For example, count 3 with target "Settings" gives the plural text, then " ·
            // Settings".
            s.activities.forEach { activity ->
                val action = if (activity.count > 1) {
                    trPlural(R.plurals.timeline_viewed_times, activity.count)
                } else {
                    activity.label
                }
                Text(
                    listOfNotNull(
                        action,
                        activity.target?.takeIf { it.isNotBlank() },
                        ChatCopy.effectLabel(activity.effect).takeIf { it.isNotBlank() },
                    ).joinToString(" · "),
                    style = MikaType.caption,
                    color = c.ink2,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
            // Tags wrap across lines in a FlowRow with 6dp gaps between chips and 4dp gaps between
            // lines.
            if (s.tags.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    s.tags.forEach { tag -> TagChip(tag) }
                }
            }
            // The label switches between show and hide with the toggle. Shot is composed, and so
            // starts loading, only while the screenshot is shown.
            s.screenshotId?.let { id ->
                Text(
                    stringResource(
                        if (showShot) R.string.timeline_hide_screen else R.string.timeline_show_screen,
                    ),
                    style = MikaType.label, color = c.accent,
                    modifier = Modifier.padding(top = 6.dp),
                )
                if (showShot) Shot(vm, id, s.step)
            }
        }
    }
}

@Composable
private fun TagChip(t: Tag) {
    val colors = MikaTheme.colors
    // The when is exhaustive over the three tones, each pairing a soft background with the
    // matching strong text color.
    val (background, foreground) = when (t.tone) {
        TagTone.Ok -> colors.okSoft to colors.ok
        TagTone.Warn -> colors.warnSoft to colors.warn
        TagTone.Bad -> colors.badSoft to colors.bad
    }
    Text(
        t.text,
        style = MikaType.hint, fontWeight = FontWeight.SemiBold, color = foreground,
        modifier = Modifier
            .background(background, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
private fun Shot(vm: RunTimelineViewModel, id: Int, step: Int) {
    // Keyed on the screenshot id, so a different id restarts the load. The value stays null until
    // vm.shot returns on the IO dispatcher.
    val bitmap by produceState<ImageBitmap?>(null, id) {
        value = withContext(Dispatchers.IO) { vm.shot(id) }
    }
    // Nothing is drawn while the bitmap is null, whether it is still loading or vm.shot returned
    // null.
    bitmap?.let { shot ->
        Image(
            bitmap = shot,
            contentDescription = stringResource(R.string.timeline_step_screen, step),
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.padding(top = 8.dp).widthIn(max = 220.dp).clip(RoundedCornerShape(12.dp))
                .background(MikaTheme.colors.fill, RoundedCornerShape(12.dp)),
        )
    }
}
