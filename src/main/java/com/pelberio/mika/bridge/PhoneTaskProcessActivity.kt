/*
 * Shows one remote task's status and recorded run timeline as a read-only page that refreshes
 * itself, for the task whose UUID arrives in the launching intent. onCreate checks the intent and
 * builds the page. onResume starts a coroutine that reads app state and the run store every 1.5 s
 * and redraws a holder layout only when a fingerprint of the run id, timeline and task state
 * changes. onPause cancels that loop, and the loop's finally block removes the holder and clears
 * the fingerprint, so the next resume draws from scratch. Tapping a step's screenshot stops
 * polling and builds a screenshot page whose back row recreates the activity.
 */
package com.pelberio.mika.bridge

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.bridge.phoneTokenUsageLabel
import com.pelberio.mika.core.remote.RemoteStatus
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.RunTimelineViewModel
import com.pelberio.mika.ui.TimelineUi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneTaskProcessActivity : PhoneNativeActivity() {
    private lateinit var store: RunStore
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later refresh loops and
     * screenshot loads can still launch; only onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var refresh: Job? = null
    /**
     * Text of the last rendered marker; empty means nothing is drawn yet.
     */
    private var fingerprint = ""
    private lateinit var body: LinearLayout

    private val app: MikaApp
        get() = application as MikaApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity closes unless show_process is true and task_id survives a UUID parse and
        // toString round trip unchanged. An uppercase id comes back lowercase and is rejected, and
        // a parse exception becomes false through runCatching.
        val taskId = intent.getStringExtra("task_id").orEmpty()
        if (!intent.getBooleanExtra("show_process", false) ||
            !runCatching { UUID.fromString(taskId).toString() == taskId }.getOrDefault(false)
        ) {
            finish()
            return
        }
        store = RunStore(this)
        body = page("思考 / 执行过程")
        label(body, "这里只展示模型公开的进度说明和实际工具步骤。统计、失败原因和核验以原始运行记录为准；未记录的过程不会补写。", 14f)
    }

    override fun onResume() {
        super.onResume()
        // If onCreate finished early, body was never set, and this guard keeps the lateinit from
        // being read.
        if (!::body.isInitialized) return
        refresh = scope.launch {
            val holder = LinearLayout(this@PhoneTaskProcessActivity).apply { orientation = LinearLayout.VERTICAL }
            body.addView(holder)
            try {
                while (isActive) {
                    val taskId = intent.getStringExtra("task_id").orEmpty()
                    val remote = app.remoteTasks[taskId]
                    val live = app.taskState.runs.value.firstOrNull { it.mcpExternalId == taskId }
                    // The live run's id wins. Otherwise, only when the remote task's conversation
                    // is exactly "mcp-<taskId>", the last turn's runId is read on IO. With
                    // neither, runId stays null.
                    val runId = live?.runId?.value ?: withContext(Dispatchers.IO) {
                        remote?.takeIf { it.conversation == "mcp-$taskId" }?.let { app.conversations.turns(it.conversation).lastOrNull() }?.runId
                    }
                    // The timeline is non-null only when runId is non-null. The alive callback
                    // treats a run as running only if it matches the live run's current id.
                    val timeline = withContext(Dispatchers.IO) {
                        runId?.let { RunTimelineViewModel(store, it, alive = { running -> live?.runId?.value == running }).load() }
                    }
                    // Redraw only when the run, its timeline or the task state changed.
                    val marker = listOf(runId, timeline, remote?.state).toString()
                    if (marker != fingerprint) {
                        fingerprint = marker
                        holder.removeAllViews()
                        // With no remote task, only this notice is shown, even if a timeline was
                        // found.
                        if (remote == null) {
                            label(holder, "本机暂无此任务的运行记录。请在实际执行任务的手机查看；未执行或已清理的记录不会伪造成过程。")
                        } else {
                            label(holder, remote.goal, 18f)
                            label(holder, "任务状态：${status(RemoteStatus.of(remote.state))}")
                            when (val state = remote.state) {
                                is TaskState.Succeeded -> label(
                                    holder,
                                    (if (!state.reviewed) "未进行结果核查，请自行验收" else if (state.verified) "已核验" else "未核验，请自行验收") + "\n" + state.answer,
                                )
                                is TaskState.Failed -> label(holder, "未完成：${state.reason}")
                                is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> label(holder, "等待手机本人确认或接管；这里不能代批。")
                                is TaskState.WaitingInput -> label(holder, "等待回答：${state.prompt}")
                                is TaskState.Running -> label(holder, state.narration ?: state.reason ?: state.note)
                                else -> Unit
                            }
                            // There are three outcomes: a ready timeline, an expired one, or no
                            // timeline yet, which includes a null runId.
                            if (timeline is TimelineUi.Ready) {
                                val metrics = timeline.header.metrics
                                label(holder, "做了 ${timeline.header.stepsUsed} 步 · ${timeline.header.duration ?: "进行中"} · ${metrics.phoneTokenUsageLabel()}", 15f)
                                // A null metrics counts as zero calls without usage.
                                if ((metrics?.callsWithoutUsage ?: 0) > 0) {
                                    label(holder, "部分调用未报告用量，Token 统计可能不完整。", 13f)
                                }
                                timeline.steps.forEach { step ->
                                    label(holder, "第 ${step.step} 步\n" + listOfNotNull(step.said.takeIf { it.isNotBlank() }, step.tool, step.detail, step.result).joinToString("\n"), 16f)
                                    step.activities.forEach { label(holder, listOfNotNull(it.label, it.target, it.effect).joinToString(" · "), 14f) }
                                    step.tags.takeIf { it.isNotEmpty() }?.let { label(holder, it.joinToString(" · ") { tag -> tag.text }, 14f) }
                                    // The timing line appears if either duration is recorded, and
                                    // the missing one reads as not recorded.
                                    if (step.timing.modelMs != null || step.timing.toolMs != null) {
                                        label(holder, "模型 ${step.timing.modelMs?.let { "${it}ms" } ?: "未记录"} · 工具 ${step.timing.toolMs?.let { "${it}ms" } ?: "未记录"}", 13f)
                                    }
                                    // runId is non-null here because a Ready timeline can only
                                    // come from a non-null runId.
                                    step.screenshotId?.let { screen ->
                                        row(
                                            holder,
                                            "查看此步截图",
                                            "仅打开本机已有截图，不触发新的截屏",
                                        ) { showScreen(runId!!, screen) }
                                    }
                                }
                                if (timeline.steps.isEmpty()) {
                                    label(holder, "暂无已记录步骤；任务可能仍在准备，或没有调用工具。")
                                }
                            } else if (timeline == TimelineUi.Expired) {
                                label(holder, "运行过程已清理或无法读取；只显示仍保留的任务状态，不补写历史。")
                            } else {
                                label(holder, "过程记录尚未生成，准备好后会自动刷新。")
                            }
                        }
                    }
                    // Polling interval between redraw checks.
                    delay(1500)
                }
            } finally {
                // This runs on cancellation too, so each resume adds a fresh holder instead of
                // stacking them. Clearing the fingerprint forces the next loop to redraw.
                body.removeView(holder)
                fingerprint = ""
            }
        }
    }

    private fun showScreen(runId: String, id: Int) {
        // Stops the polling loop so it cannot redraw while the screenshot page is shown; its
        // finally block removes the holder.
        refresh?.cancel()
        refresh = null
        val page = page("运行截图")
        scope.launch {
            // A missing file and a failed decode both give null and show the notice.
            val bitmap = withContext(Dispatchers.IO) { store.screen(runId, id)?.let { BitmapFactory.decodeFile(it.absolutePath) } }
            if (bitmap == null) label(page, "此截图已清理或无法读取。") else page.addView(ImageView(this@PhoneTaskProcessActivity).apply {
                adjustViewBounds = true
                setImageBitmap(bitmap)
                contentDescription = "任务已记录的第 $id 张截图"
            }, LinearLayout.LayoutParams(-1, -2))
            // recreate rebuilds the activity with the same intent, so onCreate and onResume
            // restore the process view.
            row(page, "返回执行过程") { recreate() }
        }
    }

    /**
     * Maps RemoteStatus strings to display labels; unknown values are shown as they are.
     */
    private fun status(value: String): String = when (value) {
        "queued" -> "排队中"
        "starting" -> "准备中"
        "running" -> "执行中"
        "waiting_on_phone" -> "等待本人处理"
        "waiting_for_answer" -> "等待回答"
        "paused" -> "已暂停"
        "done" -> "已结束（请核对结果）"
        "failed" -> "失败"
        "cancelled" -> "已停止"
        else -> value
    }

    override fun onPause() {
        // Polling stops whenever the activity is not in the foreground.
        refresh?.cancel()
        refresh = null
        super.onPause()
    }

    override fun onDestroy() {
        // Also cancels any screenshot load still in flight.
        scope.cancel()
        super.onDestroy()
    }
}
