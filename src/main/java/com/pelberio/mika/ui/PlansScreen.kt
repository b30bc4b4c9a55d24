/*
 * Shows the scheduled triggers from TriggerRuntime, split into enabled and disabled segments. From
 * there the user can open a trigger's thread, run it now, reschedule it, toggle it or delete it.
 * The screen holds one TriggerSnapshot in Compose state, and every change goes through act, which
 * calls TriggerRuntime, replaces the snapshot with a fresh one, and sets or clears the shared
 * error text. A row tap sets acting; its sheet can then set editing or deleting to open the
 * matching dialog. PlanRow builds each row's text from the trigger and its newest window, and
 * formatPlanTime renders times in the device zone.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerSnapshot
import com.pelberio.mika.core.trigger.TriggerWindow
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.task.ExactAlarmGuide
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The same pattern formats times for display and parses the edit field, so a shown value parses
 * back. Because it stops at minutes, saving an unchanged time drops the seconds and milliseconds
 * of nextAtMs.
 */
private val PLAN_TIME: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * 计划任务列表（运行中 / 已停止分段）。点开一行操作：打开对话、立即运行、改时间、删除。
 * 没有精确闹钟授权时给出去开启的入口。
 */
@Composable
fun PlansScreen(
    context: Context,
    onBack: () -> Unit,
    onOpenConversation: (String) -> Unit
) {
    BackHandler(onBack = onBack)
    // Read once on first composition, then replaced only by act or the alarm banner button, so
    // changes made elsewhere appear only after one of those runs.
    var snapshot by remember { mutableStateOf(TriggerRuntime.snapshot(context)) }
    // editing, deleting and acting each hold the trigger whose dialog or sheet is open; null means
    // it is closed.
    var editing by remember { mutableStateOf<TriggerDefinition?>(null) }
    var deleting by remember { mutableStateOf<TriggerDefinition?>(null) }
    var acting by remember { mutableStateOf<TriggerDefinition?>(null) }
    // One error slot shared by every action: act clears it on success, and the save check sets it
    // directly.
    var error by remember { mutableStateOf<String?>(null) }
    // 分段跨返回保留。
    var segment by rememberSaveable { mutableIntStateOf(0) }

    // 精确闹钟授权在系统设置里改，回到前台时刷新；没授权就给横幅。
    var exact by remember { mutableStateOf(TriggerRuntime.canScheduleExactly(context)) }
    // A permission change in system settings causes no recomposition, so the flag is re-read on
    // each resume; there is nothing to undo on pause.
    LifecycleResumeEffect(Unit) {
        exact = TriggerRuntime.canScheduleExactly(context)
        onPauseOrDispose {}
    }

    // Sorting before splitting keeps both segments ordered by next fire time, because filter
    // preserves order.
    val triggers = snapshot.triggers.sortedBy { it.nextAtMs }
    val running = triggers.filter { it.enabled }
    val stopped = triggers.filter { !it.enabled }
    // Segment 0 shows enabled triggers; any other value shows disabled ones.
    val shown = if (segment == 0) running else stopped

    SubPage(title = tr(R.string.drawer_plans), onBack = onBack) {
        if (!exact) {
            StateCard(
                icon = MikaIcons.alarm,
                title = ExactAlarmGuide.TITLE,
                subtitle = tr(R.string.plans_alarm_body),
                tone = TileTone.Warn,
                trailing = {
                    TextButton(
                        onClick = {
                            TriggerRuntime.openExactAlarmSettings(context)
                            snapshot = TriggerRuntime.snapshot(context)
                        },
                        modifier = Modifier.testTag("plans-enable-exact-alarm")
                    ) { Text(tr(R.string.plans_alarm_open)) }
                }
            )
        }
        // Both counts come from the full lists, and the tag order matches segment values 0 and 1.
        SegmentedControl(
            listOf(
                tr(R.string.plans_running_n, running.size),
                tr(R.string.plans_stopped_n, stopped.size)
            ),
            segment,
            onSelect = { segment = it },
            tags = listOf("plans-segment-running", "plans-segment-stopped")
        )
        // The message stays under the segments until a later act succeeds.
        error?.let {
            Text(
                it,
                color = MikaTheme.colors.bad,
                style = MikaType.caption,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // An empty segment gets one of two notes: a general one when there are no triggers at all,
        // or one naming the empty segment.
        if (shown.isEmpty()) {
            GroupLabel("")
            EmptyNote(
                when {
                    triggers.isEmpty() -> tr(R.string.plans_empty)
                    segment == 0 -> tr(R.string.plans_none_running)
                    else -> tr(R.string.plans_none_stopped)
                }
            )
        } else {
            // The header count is the size of the shown segment, not of all triggers.
            GroupLabel(trPlural(R.plurals.settings_count_tasks, shown.size))
            GroupCard {
                // Only index 0 gets first = true. last is the trigger's window with the greatest
                // dueAtMs, or null if it has none.
                shown.forEachIndexed { i, plan ->
                    PlanRow(
                        plan = plan,
                        last = snapshot.windows.filter { it.triggerId == plan.id }.maxByOrNull { it.dueAtMs },
                        first = i == 0,
                        onClick = { acting = plan },
                        onToggle = { act(context, { snapshot = it }, { error = it }) {
                            // Passes the switch's new checked value; the snapshot is reloaded
                            // afterwards, so the row redraws from runtime data.
                            TriggerRuntime.setEnabled(context, plan.id, it)
                        } }
                    )
                }
            }
        }
        FooterNote(tr(R.string.plans_footer))
    }

    // 行操作面板。
    acting?.let { plan ->
        ActionSheet(
            title = plan.reminderText ?: plan.goal,
            actions = listOf(
                SheetAction(tr(R.string.plans_open_chat)) { onOpenConversation(plan.threadId) },
                SheetAction(tr(R.string.plans_run_now)) {
                    // Runs through act so a failure shows as error text and a success refreshes
                    // the snapshot.
                    act(context, { snapshot = it }, { error = it }) {
                        TriggerRuntime.runNow(context, plan.id)
                    }
                },
                SheetAction(tr(R.string.plans_edit_time)) { editing = plan },
                SheetAction(tr(R.string.confirm_delete), destructive = true) { deleting = plan }
            ),
            onDismiss = { acting = null }
        )
    }

    editing?.let { plan ->
        val timeText = remember(plan.id) { mutableStateOf(formatPlanTime(plan.nextAtMs)) }
        // Parsed again on every recomposition from the typed text and resolved in the device's
        // default zone; a text that does not fit the pattern or names an invalid date yields null.
        val parsed = runCatching {
            LocalDateTime.parse(timeText.value, PLAN_TIME)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
        MikaDialog(
            onDismissRequest = { editing = null },
            title = { Text(tr(R.string.plans_edit_title)) },
            text = {
                KeyboardDismissArea { PlanPreviewEditor(plan, parsed, timeText) }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val at = parsed
                        if (at == null || at <= System.currentTimeMillis()) {
                            // A null or non-future time keeps the dialog open and only sets the
                            // error text.
                            error = tr(R.string.plans_need_future)
                        } else {
                            act(context, { snapshot = it }, { error = it }) {
                                TriggerRuntime.reschedule(context, plan.id, at)
                            }
                            // The dialog closes even when reschedule throws; the failure then
                            // shows through the error text.
                            editing = null
                        }
                    }
                ) { Text(tr(R.string.note_save)) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(tr(R.string.settings_cancel)) } }
        )
    }

    deleting?.let { plan ->
        MikaDialog(
            onDismissRequest = { deleting = null },
            title = { Text(tr(R.string.plans_delete_title)) },
            text = { Text(plan.goal) },
            confirmButton = {
                TextButton(onClick = {
                    act(context, { snapshot = it }, { error = it }) {
                        // After removal the refreshed snapshot no longer lists the trigger, so its
                        // row disappears.
                        TriggerRuntime.remove(context, plan.id)
                    }
                    deleting = null
                }) { Text(tr(R.string.confirm_delete)) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(tr(R.string.plans_cancel)) } }
        )
    }
}

@Composable
internal fun PlanRow(
    plan: TriggerDefinition,
    last: TriggerWindow?,
    first: Boolean,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit
) {
    // Enabled triggers always read as running. Disabled ones take their wording from the newest
    // window's state, and those with no window or another state read as paused.
    val statusText = when {
        plan.enabled -> tr(R.string.drawer_running)
        else -> when (last?.state) {
            TriggerWindowState.Delivered -> tr(R.string.plans_done)
            TriggerWindowState.Skipped -> tr(R.string.plans_checked)
            TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
            TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
            else -> tr(R.string.chat_paused)
        }
    }
    // Calendar settings win over an interval, and a trigger with neither is one-off. For example,
    // calendarDays [1, 3] gives the short names of Monday and Wednesday joined by the list
    // separator; a value outside 1..7 prints "?", and an empty list means every day.
    val schedule = when {
        plan.calendarTime != null -> {
            val days = if (plan.calendarDays.isEmpty()) tr(R.string.plans_every_day)
            else plan.calendarDays.joinToString(tr(R.string.list_sep)) { d ->
                if (d in 1..7) DayOfWeek.of(d)
                    .getDisplayName(java.time.format.TextStyle.SHORT, uiLocale()) else "?"
            }
            "$days ${plan.calendarTime} (${plan.calendarZone})"
        }
        // Integer division truncates: 90000 ms shows as 1 minute, and anything under 60000 shows
        // as 0.
        plan.intervalMs != null -> trPlural(R.plurals.plans_every_minutes, (plan.intervalMs!! / 60000).toInt())
        else -> tr(R.string.plans_once)
    }
    // Enabled rows show the schedule with the next fire time, and disabled rows show the schedule
    // with the status.
    val meta = if (plan.enabled) {
        tr(R.string.plans_next, schedule, formatPlanTime(plan.nextAtMs))
    } else {
        "$schedule · $statusText"
    }
    // The right-hand detail shows the newest window's due time and label, or a never-run note when
    // there is no window.
    val trailing = last?.let { tr(R.string.plans_last, formatPlanTime(it.dueAtMs), windowLabel(it.state)) }
        ?: tr(R.string.plans_never_run)
    val colors = MikaTheme.colors
    // The detail turns green only when the newest window was delivered; every other case uses the
    // muted ink color.
    val lastOk = last?.state == TriggerWindowState.Delivered
    ListRow(
        icon = null,
        title = plan.reminderText ?: plan.goal,
        subtitle = plan.conditionGoal?.let { tr(R.string.plans_condition, it, meta) } ?: meta,
        first = first,
        onClick = onClick,
        detail = trailing,
        detailColor = if (lastOk) colors.ok else colors.ink3,
        trailing = {
            MikaSwitch(
                checked = plan.enabled,
                onCheckedChange = onToggle,
                // 运行中、周期或日历计划、以及从没跑过的计划可切换；跑过的一次性计划不可切换。
                enabled = plan.enabled || plan.intervalMs != null || plan.calendarTime != null || last == null
            )
        }
    )
}

/**
 * Converts epoch milliseconds to the device's default zone before formatting, matching how the
 * editor parses input.
 */
internal fun formatPlanTime(ms: Long): String =
    PLAN_TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/** 窗口状态给人看的说法。 */
private fun windowLabel(state: TriggerWindowState): String =
    when (state) {
        TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
        // For Skipped this label differs from PlanRow's status wording for the same state.
        TriggerWindowState.Skipped -> tr(R.string.plans_unchanged)
        TriggerWindowState.Delivered -> tr(R.string.plans_delivered)
        TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
        else -> tr(R.string.plans_running_now)
    }

/** 执行变更后刷新快照；失败时把原因显示到界面上。 */
internal fun act(
    context: Context,
    onSnapshot: (TriggerSnapshot) -> Unit,
    onError: (String?) -> Unit,
    block: () -> Unit
) {
    // If block throws, the snapshot is not refreshed. If block succeeds but the snapshot read
    // throws, the change stands while an error still shows. The error is cleared only when both
    // steps succeed.
    runCatching {
        block()
        onSnapshot(TriggerRuntime.snapshot(context))
        onError(null)
    }.onFailure {
        // Falls back to a generic message when the exception carries none.
        onError(it.message ?: tr(R.string.op_failed))
    }
}
