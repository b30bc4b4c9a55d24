/*
 * For each runs emission, it keeps finished runs that just left the list, combines each run's
 * state flows into CapsuleRun rows and adds takeover queue ranks. previous carries the last list
 * between calls, so calls must follow emission order.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * runs 的 flatMapLatest 变换：本次的任务并上上次仍未结束、已不在名单里的任务，
 * 合成小窗条目流，并按接管队列补上前后位次。
 */
internal fun CapsuleController.capsuleControllerRunsFlatMap(
    previous: Ref.ObjectRef<List<TaskRun>>,
    current: List<TaskRun>,
): Flow<List<CapsuleRun>> {
    // A previous run is kept only if no current entry is the same object and its state is no
    // longer active; it lasts one emission, since previous is replaced next.
    val gone = previous.element.filter { r -> current.none { it === r } && !TaskService.isActive(r.state.value) }
    previous.element = current
    val runs = current + gone
    // Prunes exchange cache entries whose key matches no run shown now.
    exchanges.keys.retainAll(runs.map { it.key }.toSet())
    return if (runs.isEmpty()) flowOf(emptyList<CapsuleRun>()) else {
        // 在接管队列里排着的任务补上前后位次
        combine(runs.map { r -> combine(r.state, r.takeoverStage, r.activities, r.displayId, r.webOpen) { s, stage, acts, display, web ->
            CapsuleRun(r.key, r.conversationId, s, stage, r.goal, exchange(r, s, acts), runId = r.runId.value, hasScreen = display >= 0 || web)
        }.combine(r.steers) { c, steers -> c.copy(steers = steers) } }) { it.toList() }
            .combine(takeoverQueue.changes) { list, _ ->
                list.map { c ->
                    val owner = runs.find { it.key == c.key }?.takeover ?: return@map c
                    val rank = takeoverQueue.ahead(owner)
                    if (rank >= 0) c.copy(ahead = rank, behind = takeoverQueue.behind(owner)) else c
                }
            }
    }
}
