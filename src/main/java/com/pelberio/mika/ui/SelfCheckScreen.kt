/*
 * Drives the phone self-check page: SelfCheckScreen turns app state and side effects into
 * callbacks, and SelfCheckContent draws only from a SelfCheckState and those callbacks. Before any
 * run the page observes a remembered idle flow. Pressing start, if PhoneDiagnosticsGuard grants
 * the lock, creates a SelfCheckRunner, switches observation to its state flow and runs it on
 * Dispatchers.Default inside a job whose finally releases the lock. Once the state has ended, the
 * sanitized report is shown and can be copied, or copied and opened as prefilled feedback when
 * that is allowed. Two private lookups map each status to an icon and tones.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.bridge.PhoneDiagnosticsGuard
import com.pelberio.mika.bridge.PhoneSelfCheckPresentation
import com.pelberio.mika.core.selfcheck.CheckStatus
import com.pelberio.mika.core.selfcheck.SelfCheckReport
import com.pelberio.mika.core.selfcheck.SelfCheckRunner
import com.pelberio.mika.core.selfcheck.SelfCheckState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.selfcheck.AndroidSelfCheck
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 自检页：运行自检并逐行展示结果，结束后给出报告，可复制、带反馈入口。
 *
 * 检测期间持有诊断锁（[PhoneDiagnosticsGuard]），与其他诊断任务互斥；检测结束或取消后释放。
 */
@Composable
fun SelfCheckScreen(status: SystemStatus, onBack: () -> Unit) {
    val context = LocalContext.current
    // The application context must be a MikaApp, or this cast throws.
    val app = context.applicationContext as MikaApp
    // The checks read status through this holder, so a runner created earlier still sees the
    // latest SystemStatus passed in on recomposition.
    val currentStatus = rememberUpdatedState(status)
    // This drives the UI; onStart reads busy.value directly at click time instead of this
    // snapshot.
    val taskBusy by app.taskState.busy.collectAsState()
    val scope = rememberCoroutineScope()

    // 未跑时显示空闲态，点开始才替换为进行中的 runner。
    var runner by remember { mutableStateOf<SelfCheckRunner?>(null) }
    // Holds the running check's job so onCancel can reach it; it stays null until the first start.
    var job by remember { mutableStateOf<Job?>(null) }

    // Remembered so the idle fallback is one stable flow, not a fresh SelfCheckState on every
    // recomposition.
    val idle = remember { MutableStateFlow(SelfCheckState()) }
    // When runner changes from null to a runner, collectAsState switches to that runner's flow, so
    // the list goes from idle to live progress.
    val state by (runner?.state ?: idle).collectAsState()

    // If the guard refuses the lock, nothing happens: no runner is created and the page stays as
    // it was.
    val onStart = {
        if (PhoneDiagnosticsGuard.tryAcquire(app.taskState.busy.value)) {
            val r = SelfCheckRunner(AndroidSelfCheck(context) { currentStatus.value })
            // Assigning runner triggers recomposition, and the screen then shows r.state from here
            // on.
            runner = r
            // UNDISPATCHED：协程体立即在当前线程执行到首个挂起点；检测工作切到 Default。
            // 无论正常结束、出错还是取消，都释放诊断锁。
            job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    // Only the check work runs on Default; cancelling job cancels this
                    // withContext, and how fast that happens depends on r.run() reaching a
                    // suspension point.
                    withContext(Dispatchers.Default) { r.run() }
                } finally {
                    // Releasing the lock in finally also covers a failing run() and a cancel, so a
                    // later start can acquire it again.
                    PhoneDiagnosticsGuard.release()
                }
            }
        }
    }
    // This does nothing before the first start, because job is still null.
    val onCancel: () -> Unit = { job?.cancel() }

    // The lambda is rebuilt on each recomposition, so it renders the state current at that time,
    // not the state from the first composition.
    val onCopy = { copyReport(context, render(state), tr(R.string.selfcheck_copied)) }
    val onGithub = {
        copyReport(context, render(state), tr(R.string.selfcheck_github_copied))
        // 报告先复制到剪贴板，再在浏览器打开预填的反馈页。
        if (PhoneSelfCheckPresentation.externalFeedbackAllowed(true)) {
            // The issue URL is built only from state.facts, while the full sanitized report goes
            // through the clipboard.
            openInBrowser(
                context,
                SelfCheckReport.issueUrl("https://github.com/example-dev/Mika/issues/new", state.facts),
            )
        }
    }

    // All callbacks and state are passed down, so the content composable can be driven in tests
    // with plain values.
    SelfCheckContent(state, taskBusy, onStart, onCancel, onCopy, onGithub, onBack)
}

/** 当前报告文本（经脱敏）。 */
private fun render(s: SelfCheckState): String =
    PhoneSelfCheckPresentation.report(SelfCheckReport.render(s, Diagnostics::sanitize), true)

/** 把报告放进剪贴板并提示。 */
private fun copyReport(context: Context, text: String, toast: String) {
    // If the service lookup returns null, the clipboard step is skipped, but the toast below still
    // shows.
    val clip = context.getSystemService(ClipboardManager::class.java)
    clip?.setPrimaryClip(
        ClipData.newPlainText(PhoneSelfCheckPresentation.report("xingling self-check", true), text),
    )
    // The toast shows even when nothing was copied.
    Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
}

// ── UI（无 Context/ViewModel） ──────
@Composable
fun SelfCheckContent(
    state: SelfCheckState,
    taskBusy: Boolean,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onCopy: () -> Unit,
    onGithub: () -> Unit,
    onBack: () -> Unit,
) {
    // Only the Running phase shows cancel; every other phase, including the ended phase, shows the
    // start button.
    val running = state.phase == SelfCheckState.Phase.Running
    PageScaffold(title = stringResource(R.string.selfcheck_title), onBack = onBack) {
        FooterNote(stringResource(R.string.selfcheck_intro))

        if (running) {
            MikaButton(
                text = stringResource(R.string.selfcheck_cancel),
                onClick = onCancel,
                kind = ButtonKind.Tonal,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("selfcheck-cancel"),
            )
        } else {
            // The label becomes "again" once a run has ended, and the button is disabled while
            // another task holds busy.
            MikaButton(
                text = stringResource(
                    if (state.ended) R.string.selfcheck_again else R.string.selfcheck_start,
                ),
                onClick = onStart,
                enabled = !taskBusy,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("selfcheck-start"),
            )
            // This warning explains why the start button is disabled.
            if (taskBusy) {
                FooterNote(
                    stringResource(R.string.selfcheck_task_running),
                    modifier = Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                )
            }
        }

        // ── 检测结果行 ──
        GroupLabel(stringResource(R.string.selfcheck_checks), modifier = Modifier.padding(top = 12.dp))
        GroupCard {
            // Results are drawn in list order, and only index 0 gets first = true.
            state.results.forEachIndexed { i, r ->
                val (icon, tone) = look(r.status)
                ListRow(
                    icon = icon,
                    title = SelfCheckCopy.name(r.check),
                    subtitle = SelfCheckCopy.line(r),
                    tone = tone,
                    first = i == 0,
                    trailing = {
                        RowValue(
                            text = SelfCheckCopy.status(r.status),
                            tone = valueTone(r.status),
                        )
                    },
                )
            }
        }

        // The report section appears only after a run has ended; during a run only the rows
        // update.
        if (state.ended) {
            // Keyed on state, so the sanitized report is rebuilt only when a new state arrives,
            // not on each recomposition.
            val text = remember(state) { render(state) }
            GroupLabel(stringResource(R.string.selfcheck_report))
            val c = MikaTheme.colors
            // 报告限高，可纵横滚动。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 360.dp)
                    .testTag("selfcheck-report")
                    .background(c.fill, RoundedCornerShape(12.dp))
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A monospace font keeps the report's columns aligned, and the horizontal scroll
                // above keeps long lines from wrapping.
                Text(
                    text = text,
                    color = c.ink2,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 17.sp,
                )
            }
            // Both buttons use weight(1f), so they split the row evenly; if feedback is hidden,
            // copy alone fills the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 复制/反馈平分等宽。
                MikaButton(
                    text = stringResource(R.string.selfcheck_copy),
                    onClick = onCopy,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("selfcheck-copy"),
                )
                // The same check guards onGithub's browser step, so the button and its action
                // agree.
                if (PhoneSelfCheckPresentation.externalFeedbackAllowed(true)) {
                    MikaButton(
                        text = stringResource(R.string.selfcheck_github),
                        onClick = onGithub,
                        kind = ButtonKind.Tonal,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("selfcheck-github"),
                    )
                }
            }
            // The note is part of the ended-only report section.
            FooterNote(stringResource(R.string.selfcheck_report_note))
        }
    }
}

/** 检测状态 → 行图标 + 磁贴色。 */
private fun look(s: CheckStatus): Pair<ImageVector, TileTone> = when (s) {
    // This when has no else branch, so it must cover every CheckStatus value; a new status fails
    // to compile until it is mapped here.
    CheckStatus.Pending -> MikaIcons.clock to TileTone.Neutral
    CheckStatus.Running -> MikaIcons.refresh to TileTone.Accent
    CheckStatus.Pass -> MikaIcons.check to TileTone.Ok
    CheckStatus.Partial -> MikaIcons.exclaim to TileTone.Warn
    CheckStatus.Fail -> MikaIcons.close to TileTone.Bad
    // Skipped uses the same neutral tone as Pending and differs only by icon.
    CheckStatus.Skipped -> MikaIcons.more to TileTone.Neutral
}

/** 检测状态 → 右侧状态值色。 */
private fun valueTone(s: CheckStatus): ValueTone = when (s) {
    // Only finished outcomes get a colored value.
    CheckStatus.Pass -> ValueTone.Ok
    CheckStatus.Partial -> ValueTone.Warn
    // Fail is the only status mapped to Bad; Pending, Running and Skipped fall through to Plain.
    CheckStatus.Fail -> ValueTone.Bad
    else -> ValueTone.Plain
}
