package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskService

/**
 * Decides what the capsule shows. A run that ended stays on the capsule for [LINGER_MS] so its
 * result can be seen; [nextChangeAt] says when the view will change without new input.
 */
class CapsuleModel(private val reasonLabel: (String) -> String?) {
    private val endedAt = HashMap<String, Long>()
    private val forgotten = HashSet<String>()
    private var runs: List<CapsuleRun> = emptyList()

    /** When the view next changes by itself, or null; valid after [update]. */
    var nextChangeAt: Long? = null
        private set

    fun update(inputs: CapsuleInputs, now: Long): CapsuleView {
        var next: Long? = null
        val all = inputs.runs.filter { it.conversationId !in forgotten }
        endedAt.keys.retainAll(all.map { it.key }.toSet())
        runs = all.filter { r ->
            when {
                TaskService.isActive(r.state) -> { endedAt.remove(r.key); true }
                r.state == TaskState.Idle -> false
                else -> {
                    val until = endedAt.getOrPut(r.key) { now } + LINGER_MS
                    if (now < until) next = minOf(next ?: until, until)
                    now < until
                }
            }
        }
        nextChangeAt = next
        if (inputs.mode == CapsuleMode.Off || !inputs.unlocked || !inputs.canOverlay) return CapsuleView.Hidden
        // The app's own screens show the runs themselves; an open card stays until it is closed.
        if (inputs.mikaInForeground && !inputs.expanded) return CapsuleView.Hidden
        val focus = runs.firstOrNull { it.kind == CapsuleKind.HandedOver }
            ?: runs.firstOrNull { it.needsUser }
            ?: runs.lastOrNull { TaskService.isActive(it.state) }
            ?: runs.lastOrNull()
        val needCount = runs.count { it.needsUser }
        if (focus == null) {
            inputs.kept?.let { return CapsuleView.Shown(CapsuleKind.Kept, it.host, null, 0, 0, false, it.hashCode()) }
            return if (inputs.mode == CapsuleMode.Always || inputs.expanded) {
                CapsuleView.Shown(CapsuleKind.Idle, "", null, 0, 0, true, 0)
            } else {
                CapsuleView.Hidden
            }
        }
        val kind = focus.kind
        return CapsuleView.Shown(
            kind = kind,
            text = focus.goal,
            detail = detail(focus.state),
            count = runs.size,
            needCount = needCount,
            pill = kind == CapsuleKind.Working && needCount == 0,
            id = focus.key.hashCode(),
            runKey = focus.key,
            startedAt = focus.exchange?.startedAt?.takeIf { it > 0L && TaskService.isActive(focus.state) },
        )
    }

    private fun detail(s: TaskState): String? = when (s) {
        is TaskState.Running -> s.narration ?: s.note.ifBlank { null }
        is TaskState.WaitingInput -> s.prompt
        is TaskState.WaitingConfirmation -> listOfNotNull(s.request.action, s.request.target).joinToString(" · ")
        is TaskState.WaitingTakeover -> reasonLabel(s.reason) ?: s.message
        is TaskState.Succeeded -> s.answer
        is TaskState.Failed -> s.reason
        else -> null
    }

    /** The runs the card may show, as of the last [update]. */
    fun cardRuns(): List<CapsuleRun> = runs

    /** A deleted conversation: its runs leave the capsule. */
    fun forget(conversationId: String) {
        forgotten += conversationId
        runs = runs.filter { it.conversationId != conversationId }
    }

    private companion object {
        const val LINGER_MS = 5_000L
    }
}
