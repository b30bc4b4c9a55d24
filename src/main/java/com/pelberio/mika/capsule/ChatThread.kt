package com.pelberio.mika.capsule

import com.pelberio.mika.core.record.RunEvent

/**
 * The scrollback above a chat card: the stored turns as [items], the live runs of the
 * conversation as [live], the conversation's [title], and whether [earlier] turns can be loaded.
 */
data class ChatThread(
    val items: List<ThreadItem>,
    val live: List<CapsuleRun> = emptyList(),
    val title: String? = null,
    val earlier: Boolean = false,
)

/** Builds [ChatThread]s from stored turns and live runs. */
object CapsuleThreads {
    /** A live run at the tail of the thread. */
    data class Live(val run: CapsuleRun)

    /** The runs of [conversationId] that have no stored turn yet, oldest first. */
    fun liveTail(runs: List<CapsuleRun>, conversationId: String, stored: Set<String>): List<Live> =
        runs.filter { it.conversationId == conversationId && (it.runId == null || it.runId !in stored) }.map(::Live)

    /**
     * The last [shown] stored turns, each as the user's words (with the places its run worked in)
     * and the answer; a run being [summarizing] shows its answer as still streaming.
     */
    fun build(
        past: List<PastTurn>,
        shown: Int,
        live: List<Live>,
        summarizing: Set<String>,
        places: (Live) -> List<String>,
    ): ChatThread {
        val items = mutableListOf<ThreadItem>()
        past.takeLast(shown).forEachIndexed { i, p ->
            val key = p.turn.runId ?: "turn$i"
            items += ThreadItem.User("u:$key", p.turn.userText, p.places.joinToString(" · ").ifEmpty { null })
            when (p.turn.status) {
                "failed" -> items += ThreadItem.Note("n:$key", p.turn.outcome, CapsuleKind.Failed)
                else -> items += ThreadItem.Answer(
                    "a:$key",
                    p.turn.result ?: p.turn.outcome,
                    streaming = p.turn.runId != null && p.turn.runId in summarizing,
                    cut = p.turn.status == "cancelled",
                )
            }
        }
        live.forEach { l ->
            items += ThreadItem.User("u:${l.run.key}", l.run.goal, places(l).joinToString(" · ").ifEmpty { null })
        }
        return ChatThread(items, live.map { it.run }, earlier = past.size > shown)
    }

    /** The apps (by label) and sites (by host) a run worked in, in the order first seen. */
    fun places(activities: List<RunEvent.Activity>, label: (String) -> String): List<String> =
        activities.mapNotNull { a ->
            val target = a.target ?: return@mapNotNull null
            when (a.kind) {
                "launch" -> label(target)
                "navigate" -> runCatching { java.net.URI(target).host }.getOrNull()?.removePrefix("www.")
                else -> null
            }
        }.distinct()
}
