package com.pelberio.mika.capsule

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.voice.HoldToTalk

/** What the expanded card shows. */
sealed interface CardView {
    /**
     * A chat with [target] (a new one when null or [fresh]), with the live [runs] of that
     * conversation at its tail.
     */
    data class Chat(
        val target: String?,
        val fresh: Boolean = false,
        val runs: List<CapsuleRun> = emptyList(),
    ) : CardView {
        val conversationId: String? get() = target
    }

    /** The page a finished run kept open. */
    data class Kept(val page: KeptPage) : CardView
}

enum class CardInputKind {
    /** A new message in the card's conversation, or a new conversation. */
    Message,
    /** The answer a run is waiting for. */
    Answer,
}

/** The card's input: what it sends ([kind]), to which run, with the run's [prompt] and [options]. */
data class CardInput(
    val kind: CardInputKind,
    val runKey: String? = null,
    val prompt: String? = null,
    val options: List<String> = emptyList(),
)

/** The state of the card's input row: [open] with the keyboard, its [text], and a [screen] waiting to be sent. */
data class CardInputUi(
    val open: Boolean = false,
    val text: String = "",
    val screen: PendingScreen? = null,
) {
    /** The card closed: the row closes and a held screen is dropped; the draft stays. */
    fun collapsed(): CardInputUi = copy(open = false, screen = null)

    /** Spoken words added to the draft. */
    fun withSpoken(spoken: String): CardInputUi = copy(text = HoldToTalk.join(text, spoken))
}

/** Which card shows for the runs on the capsule, and what its input sends. */
object CapsuleCards {
    /**
     * The followed conversation first, then a run waiting on the user, then the newest run; a
     * kept page when no run shows; else the idle chat.
     */
    fun of(runs: List<CapsuleRun>, follow: String?, idle: CardView.Chat?, kept: KeptPage? = null): CardView? {
        val run = follow?.let { f -> runs.lastOrNull { it.conversationId == f } }
            ?: runs.firstOrNull { it.needsUser }
            ?: runs.lastOrNull()
        if (run != null) return CardView.Chat(run.conversationId, runs = runs.filter { it.conversationId == run.conversationId })
        if (kept != null) return CardView.Kept(kept)
        return idle
    }

    /** What the card's input sends, or null when it has none. */
    fun input(c: CardView): CardInput? = when (c) {
        is CardView.Chat -> {
            val asking = c.runs.lastOrNull { it.state is TaskState.WaitingInput }
            val s = asking?.state as? TaskState.WaitingInput
            if (asking != null && s != null) CardInput(CardInputKind.Answer, asking.key, s.prompt, s.options)
            else CardInput(CardInputKind.Message)
        }
        is CardView.Kept -> null
    }

    /** The conversation the card speaks in, or null for a new one. */
    fun conversationOf(c: CardView): String? = when (c) {
        is CardView.Chat -> c.target.takeIf { !c.fresh }
        is CardView.Kept -> c.page.conversationId
    }
}
