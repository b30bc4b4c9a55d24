/*
 * Replays a stored route that matches the task, then hands the settled result back to the model.
 * `run` chooses a route on the IO dispatcher and replays it through a `Replayer`, whose sink
 * forwards events and advances the k/n progress shown. It then records misses on the route and
 * builds a summary from the outcome. Finally it appends a fresh list-elements dump, and a
 * screenshot if one exists, to history as a tool call and its result. `reset`, `run` and
 * `noteResult` share `replayed`: `reset` clears it for a new task, `run` sets it, and `noteResult`
 * reads it at the end to count a success.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.tag
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.replay.ReplayOutcome
import com.pelberio.mika.core.replay.Replayer
import com.pelberio.mika.core.replay.Route
import com.pelberio.mika.core.replay.RouteMatcher
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Verb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException

/**
 * 路线回放层:指令命中已存的做法路线时,先把那条路线用 [Replayer] 回放一遍,
 * 再把回放落定后的结果接回模型手里继续做(replay.handback)。
 *
 * 回放结果记进路线记录:同一步连续核验偏累计 miss,到 [ROUTE_MISSES_TO_DISABLE] 就停用这条路线;
 * 回放跑完且任务完成时成功数 +1(见 [noteResult])。
 */
class RouteReplay(
    private val routes: RouteMatcher,
    private val tools: ToolDispatcher,
    /** 交给 [Replayer] 的守卫。 */
    private val gate: suspend () -> Unit,
    private val show: (TaskState.Running) -> Unit,
    private val emit: (RunEvent) -> Unit,
    private val clock: () -> Long,
) {
    /**
     * Holds the route and outcome of the latest replay; while it is null, `noteResult` records
     * nothing.
     */
    private var replayed: Pair<Route, ReplayOutcome>? = null

    /** 开新任务:清上一轮回放记录,别把上一条指令的路线结果记到这一轮。 */
    fun reset() {
        replayed = null
    }

    /** dump 工具名([ToolIndex.nameOf] Verb.ListElements)。 */
    private val dumpTool: String get() = tools.index.nameOf(Verb.ListElements, tools.surface)!!

    /**
     * 选恰 → 回放 → 把回放落定后的状态接回模型手里,返回接手 dump 的 [Place]。
     * 命中时经 [show] 播报第 k/n 步进度。
     *
     * 没命中(或选恰出错)→ 不碰 history,返回 null。
     * 接手 dump 取不到 → history 只留落定那句(head)加无屏说明,返回 null。
     */
    suspend fun run(
        task: String,
        history: MutableList<Message>,
        executor: ActionExecutor,
        ctx: ContextBuilder,
        track: StepTrack,
    ): Place? {
        // Any failure in `choose` counts the same as no match, so the method returns null and
        // leaves history untouched; cancellation is rethrown so the coroutine still stops.
        val choice = try {
            withContext(Dispatchers.IO) { routes.choose(task) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        // 命中:状态条播报 note + 第 k/n 步进度。
        val total = choice.route.steps.size
        // This is a `var` because the sink replaces it with copies that carry new progress,
        // keeping the same note; the first report is step 1 of `total`.
        var running = TaskState.Running(
            0,
            note = REPLAY_NOTE,
            progress = RunProgress.Replay(step = 1, total = total),
        )
        show(running)
        // 每有一步匹配落定就把下一步的步号推给 [show];最后一步之后不再推。
        val replayer = Replayer(tools, executor, gate,
            object : RunSink {
                override fun event(e: RunEvent) {
                    emit(e)
                    // For example, with a three-step route, matched step 1 shows 2/3 and matched
                    // step 2 shows 3/3, but matched step 3 equals `total` and pushes nothing.
                    // Unmatched events are only emitted.
                    if (e is RunEvent.Replay && e.matched && e.step < e.total) {
                        running = running.copy(progress = RunProgress.Replay(step = e.step + 1, total = e.total))
                        show(running)
                    }
                }
                // Media produced during the replay is not kept here.
                override fun media(mediaId: Int, png: ByteArray) {}
            }, clock)
        val out = replayer.run(choice)
        // This is set before the handback dump, so `noteResult` still sees the outcome when the
        // dump fails.
        replayed = choice.route to out
        update(choice.route.id) { r ->
            val after = when (out) {
                is ReplayOutcome.Diverged -> {
                    // 同一步接连核验偏才累计 miss,换了一步就从 1 重新计。
                    val misses = if (out.done == r.missStep) r.consecutiveMisses + 1 else 1
                    // For example, if `missStep` is 4 with one miss, diverging again at done 4
                    // gives 2 misses, which reaches `ROUTE_MISSES_TO_DISABLE` and disables the
                    // route. Diverging at done 5 instead restarts the count at 1 with `missStep`
                    // 5. Once disabled is true, it stays true here.
                    r.copy(consecutiveMisses = misses, missStep = out.done,
                        disabled = r.disabled || misses >= ROUTE_MISSES_TO_DISABLE, lastUsed = clock())
                }
                else -> r.copy(lastUsed = clock())
            }
            after
        }
        // `out.done` counts the finished steps, so this lists them numbered from 1, and
        // `steps[out.done]` is the step that diverged or was stopped.
        val doneLines = choice.route.steps.take(out.done)
            .mapIndexed { i, s -> "${i + 1}. ${Replayer.describe(s, choice.slots)}" }
            .joinToString("\n")
        val head = when (out) {
            is ReplayOutcome.Completed ->
                Feedback.format("replay.completed", "total" to choice.route.steps.size, "steps" to doneLines)
            is ReplayOutcome.Diverged -> {
                // `executed` selects the wording for whether the diverging step actually ran; a
                // missing error code becomes an empty string.
                val next = Feedback.format(
                    if (out.executed) "replay.diverged_executed" else "replay.diverged_skipped",
                    "step" to (out.done + 1), "expected" to out.expected, "seen" to out.seen,
                    "error" to (out.error?.let { Feedback.format("replay.error_code", "code" to it) } ?: ""))
                Feedback.format(
                    "replay.progress",
                    "done" to out.done, "total" to choice.route.steps.size,
                    "steps" to doneLines.ifEmpty { Feedback.get("replay.no_steps") },
                    "next" to next)
            }
            is ReplayOutcome.StoppedForConfirmation -> {
                // 与 Diverged 同用 replay.progress,next 说明第 done+1 步被拦下的动作。
                val next = Feedback.format("replay.stopped",
                    "step" to (out.done + 1), "action" to Replayer.describe(choice.route.steps[out.done], choice.slots))
                // If no step finished, the `replay.no_steps` text stands in for the step list.
                Feedback.format("replay.progress",
                    "done" to out.done, "total" to choice.route.steps.size,
                    "steps" to doneLines.ifEmpty { Feedback.get("replay.no_steps") },
                    "next" to next)
            }
        }
        // 接最新状态:跑一次 dump 作接手基线;出错或 ok 不为 true 时按没取到处理。
        val dump = try {
            // The dump is a read with the fixed call id `replay_handback` and empty JSON
            // arguments; it counts only when content `ok` is exactly JSON true.
            tools.executeRead(Part.ToolCall("replay_handback", dumpTool, "{}"), 0)
                .takeIf { it.content["ok"] == JsonPrimitive(true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: run {
            // 没取到屏:history 只留 head 加无屏说明。
            history += ctx.notice(REPLAY_SOURCE, Feedback.format("replay.handback", "head" to head, "note" to REPLAY_NO_SCREEN))
            // Recovery is marked on this path and on the success path alike, after history has
            // been extended.
            track.markRecovery()
            return null
        }
        // 把 dump 当作一次工具调用及其结果补进 history。
        history += Message(Role.Assistant, listOf(
            Part.Text(Feedback.format("replay.handback", "head" to head, "note" to REPLAY_SCREEN_HEADER)),
            Part.ToolCall("replay_handback", dumpTool, "{}"),
        ), Author.Mika)
        // The result reuses the call id of the assistant's call above, so the two pair up; the
        // dump content goes in as JSON text along with the observation tags.
        history += Message(Role.Tool,
            listOf(Part.ToolResult("replay_handback", dump.content.toString(), false,
                tags = dump.observations.map { it.tag })), Author.Mika)
        // A screenshot message is appended only when `imageNow` returns an image.
        tools.imageNow()?.let { (png, slot) ->
            // 附上当前截屏。
            history += Message(Role.User, listOf(
                Part.Text(Feedback.get("action_frame_note")),
                tools.modelImage(png, slot),
            ), Author.Mika)
        }
        track.markRecovery()
        // The dump's place becomes the caller's baseline after the handback.
        return dump.place
    }

    /** 回放后按终态记账:回放跑完且 [LearnGate] 判任务完成时成功 +1、清 miss 记录;其余不动记录。 */
    suspend fun noteResult(end: TaskState, outcome: RunOutcome) {
        // Returns early when no replay has run since the last reset.
        val (route, out) = replayed ?: return
        // Diverged or stopped replays leave the counts unchanged, even when the task itself
        // finished.
        if (out is ReplayOutcome.Completed && LearnGate.done(end, outcome)) {
            update(route.id) { it.copy(successes = it.successes + 1, consecutiveMisses = 0,
                missStep = null) }
        }
    }

    /** 在 IO 上跑持久化更新;取消往上抛,其它异常吞掉。 */
    private suspend fun update(id: String, change: (Route) -> Route) {
        val store = routes.store
        // An `Exception` from the store write is swallowed, so record keeping does not fail the
        // replay or the task; cancellation still propagates.
        try { withContext(Dispatchers.IO) { store.update(id, change) } }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { }
    }

    companion object {
        /** 命中后状态条的进度文案。 */
        const val REPLAY_NOTE = "按以往的做法操作"
        /** 一条路线在同一步连续核验偏几次就停用;成功清零。 */
        const val ROUTE_MISSES_TO_DISABLE = 2
    }
}
