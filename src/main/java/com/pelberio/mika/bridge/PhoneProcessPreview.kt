/*
 * Builds a JSON preview of a remote task's progress on this phone and hands it as a string to a
 * callback on the main thread. `load` checks the id and runs `preview` on a background scope with
 * a timeout. `preview` finds the task, picks a run id, loads that run's timeline and collects its
 * screenshot files. `render` turns the task state and timeline into short or full text, and
 * `brief` trims and truncates every free-text field. Missing data, errors and timeouts each
 * produce fallback text instead of failing.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.webkit.ValueCallback
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.RunTimelineViewModel
import com.pelberio.mika.ui.TimelineUi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal object PhoneProcessPreview {
    /**
     * SupervisorJob keeps one failed load from cancelling the shared scope, so later loads still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 在 IO 协程中以 4 秒超时生成预览 JSON，出错或超时时给出兜底文字，结果在主线程交给回调。 */
    @JvmStatic fun load(context: Context, id: String, callback: ValueCallback<String>) {
        val app = context.applicationContext as? MikaApp
        scope.launch {
            val value = try {
                withTimeout(4_000) {
                    // The round trip accepts only the lowercase canonical form that UUID.toString
                    // produces. Uppercase or non-canonical ids fall back to the "no public steps"
                    // text.
                    if (app != null && runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)) {
                        preview(app, id)
                    } else JSONObject().put("text", "本机暂无可展示的公开步骤。")
                }
            } catch (_: Exception) {
                JSONObject().put("text", "本机过程暂不可读，可从任务详情查看实际状态。")
            }
            withContext(Dispatchers.Main) { callback.onReceiveValue(value.toString()) }
        }
    }

    private fun preview(app: MikaApp, id: String): JSONObject {
        val task = app.remoteTasks.get(id) ?: return JSONObject()
            .put("text", "本机尚无此任务的执行记录；若由其他手机执行，请在执行手机查看。")
        // A live run linked by mcpExternalId takes priority over the conversation history.
        val live = app.taskState.runs.value.firstOrNull {
            it.mcpExternalId == id
        }
        val runId = live?.runId?.value ?: run {
            // Falls back to the last turn's run only when the task's conversation is named exactly
            // "mcp-" plus the id.
            if (task.conversation == "mcp-$id") app.conversations.turns(task.conversation).lastOrNull()?.runId else null
        }
        val model = runId?.let { RunTimelineViewModel(
            store = RunStore(app),
            runId = it,
            alive = { candidate -> live?.runId?.value == candidate },
        ).load() }
        val ready = model as? TimelineUi.Ready
        // Screenshot ids are deduplicated in step order, and ids with no stored screen are
        // dropped, so first and last bound the recorded range.
        val frames = if (model is TimelineUi.Ready && runId != null) model.steps
            .mapNotNull { it.screenshotId }.distinct().mapNotNull { RunStore(app).screen(runId, it) }
        else emptyList()
        // "text" is always the short render, even without a Ready timeline. "full_text" stays
        // empty unless the timeline is Ready.
        return JSONObject()
            .put("text", render(task, model, full = false))
            .put("full_text", if (ready != null) render(task, ready, full = true) else "")
            .put("available", ready != null)
            .apply {
                if (frames.isNotEmpty()) {
                    put("first_screenshot", frames.first().canonicalPath)
                    put("last_screenshot", frames.last().canonicalPath)
                    put("screenshots_recorded", true)
                }
            }
    }

    private fun render(task: RemoteTask, model: TimelineUi?, full: Boolean) = buildString {
        when (val state = task.state) {
            is TaskState.Running -> {
                // Narration wins over reason, and reason over note. A value that is blank after
                // trimming adds no line.
                val note = (state.narration ?: state.reason ?: state.note)
                    .let(::brief).takeIf { it.isNotEmpty() }
                note?.let { appendLine("公开进度：$it") }
            }
            is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover ->
                appendLine("等待手机本人确认或接管；此卡片不能代批。")
            is TaskState.WaitingInput ->
                appendLine("等待回答：${brief(state.prompt)}")
            is TaskState.Failed ->
                appendLine("未完成：${brief(state.reason)}")
            is TaskState.Succeeded ->
                appendLine(
                    when {
                        // Review is checked first, so an unreviewed result reads as unchecked even
                        // when verified is true.
                        !state.reviewed -> "任务结束，未进行结果核查，请自行验收。"
                        state.verified -> "任务结束，已核验。"
                        else -> "任务结束，未核验，请自行验收。"
                    },
                )
            else -> Unit
        }
        when (model) {
            is TimelineUi.Ready -> {
                appendLine("已记录 ${model.header.stepsUsed} 步 · ${model.header.duration ?: "进行中"}")
                // The short view shows only the newest steps. With 10 steps it shows steps 5 to
                // 10, and the notice at the end of this block is added.
                val visibleSteps = if (full) model.steps else model.steps.takeLast(6)
                visibleSteps.forEach { step ->
                    append("第 ${step.step} 步"); step.tool?.takeIf { it.isNotBlank() }?.let {
                        append(" · ${brief(it, 100)}")
                    }; appendLine()
                    (if (full) step.said else step.said?.let(PhoneProcessPreview::brief))?.takeIf { it.isNotEmpty() }?.let(::appendLine)
                    step.detail?.takeIf { full && it.isNotBlank() }?.let(::appendLine)
                    // The short view keeps only the last two activities of each step.
                    val activities = if (full) step.activities else step.activities.takeLast(2)
                    activities.forEach { activity ->
                        appendLine("${brief(activity.label, 100)}${activity.effect?.let { " · ${brief(it, 100)}" } ?: ""}")
                    }
                    step.result?.takeIf { it.isNotBlank() }?.let { result ->
                        appendLine("工具结果：${if (full) result else brief(result, 180)}")
                    }
                    if (step.tags.isNotEmpty()) appendLine(step.tags.joinToString(" · ") { it.text })
                }
                if (model.steps.isEmpty()) appendLine("尚无已记录工具步骤。")
                if (!full && model.steps.size > 6) appendLine("这里只显示最近 6 步；可查看完整过程。")
            }
            TimelineUi.Expired -> appendLine("过程记录已清理或不可读，不补写历史。")
            else -> appendLine("尚无已记录步骤，等待任务开始或生成记录。")
        }
    }.trim()
    /**
     * Null becomes empty text. With the default max of 260, a 300-character value becomes its
     * first 260 characters plus "…".
     */
    private fun brief(value: String?, max: Int = 260) =
        (value ?: "").trim().let { if (it.length <= max) it else it.take(max) + "…" }
}
