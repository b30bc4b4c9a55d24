package com.pelberio.mika.core.record

import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.Selector
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One line of a run's record. Every event carries the time it happened, [atMs]. */
@Serializable
sealed class RunEvent {
    abstract val atMs: Long

    /** A change of the loop's state or a notable moment, as a [code] with free [detail]. */
    @Serializable @SerialName("state")
    data class State(override val atMs: Long, val code: String, val detail: String = "") : RunEvent()

    @Serializable @SerialName("task_started")
    data class TaskStarted(
        override val atMs: Long,
        val goal: String,
        val stepLimit: Int? = null,
        val origin: String? = null,
    ) : RunEvent()

    @Serializable @SerialName("task_ended")
    data class TaskEnded(override val atMs: Long, val outcome: String, val detail: String? = null) : RunEvent()

    /** What the run must achieve to count as done. */
    @Serializable @SerialName("criteria")
    data class Criteria(override val atMs: Long, val criteria: List<String>) : RunEvent()

    /** The user's or the judge's verdict on the outcome, after the run. */
    @Serializable @SerialName("outcome_judged")
    data class OutcomeJudged(override val atMs: Long, val outcome: String) : RunEvent()

    @Serializable @SerialName("model_reply")
    data class ModelReply(
        override val atMs: Long,
        val step: Int,
        val text: String,
        val tool: String?,
        val argsJson: String?,
        val inputTokens: Int? = null,
        val outputTokens: Int? = null,
        val cachedInputTokens: Int? = null,
        val latencyMs: Long = 0L,
        val model: String? = null,
        val role: String? = null,
        val retryWaitMs: Long = 0L,
    ) : RunEvent() {
        /** The reply called a tool. */
        val acted: Boolean get() = tool != null
    }

    @Serializable @SerialName("tool_result")
    data class ToolResult(
        override val atMs: Long,
        val step: Int,
        val tool: String,
        val verb: String?,
        val resultJson: String,
        val recordJson: String? = null,
        val changed: Boolean? = null,
        val shot: Int? = null,
        val durationMs: Long = 0L,
        val source: String = "model",
        val callId: String? = null,
        val waitMs: Long = 0L,
    ) : RunEvent()

    /** One tool activity as people read it: [kind] (tap, type, observe…), [label] and [target]. */
    @Serializable @SerialName("activity")
    data class Activity(
        override val atMs: Long,
        val step: Int,
        val kind: String,
        val label: String,
        val target: String? = null,
        val effect: String? = null,
        val obsIds: List<String> = emptyList(),
        val title: String? = null,
        val outward: Boolean = false,
        val failed: Boolean = false,
        val callId: String? = null,
        val source: String = "model",
    ) : RunEvent()

    /** A saved screen frame, [mediaId], taken at [step] in [place]. */
    @Serializable @SerialName("media")
    data class Media(override val atMs: Long, val mediaId: Int, val step: Int, val place: String? = null) : RunEvent()

    /** What a routable call acted on, with the anchors before and after; [miss] when nothing was captured. */
    @Serializable @SerialName("action_target")
    data class ActionTarget(
        override val atMs: Long,
        val step: Int,
        val tool: String,
        val argsJson: String?,
        val selector: Selector?,
        val before: Anchors,
        val after: Anchors,
        val effective: Boolean,
        val callId: String? = null,
        val protected: Boolean = false,
        val source: String? = null,
        val miss: Boolean = false,
    ) : RunEvent()

    @Serializable @SerialName("observed")
    data class Observed(
        override val atMs: Long,
        val step: Int,
        val kind: String,
        val text: String,
        val place: Place? = null,
        val source: String = "",
        val id: String? = null,
    ) : RunEvent()

    @Serializable @SerialName("replay")
    data class Replay(
        override val atMs: Long,
        val routeId: String,
        val step: Int,
        val total: Int,
        val matched: Boolean,
        val text: String,
    ) : RunEvent()

    @Serializable @SerialName("skill_used")
    data class SkillUsed(override val atMs: Long, val name: String, val version: Int? = null) : RunEvent()

    @Serializable @SerialName("memory_used")
    data class MemoryUsed(override val atMs: Long, val ids: List<String>) : RunEvent()

    @Serializable @SerialName("verifier")
    data class Verifier(override val atMs: Long, val step: Int, val verdict: String, val reason: String? = null) : RunEvent()

    @Serializable @SerialName("compressed")
    data class Compressed(override val atMs: Long, val foldedSteps: Int) : RunEvent()

    /** A confirmation asked or answered; [decision] is required, mismatch, approved or declined. */
    @Serializable @SerialName("confirmation")
    data class Confirmation(
        override val atMs: Long,
        val decision: String,
        val action: String? = null,
        val app: String? = null,
        val step: Int? = null,
    ) : RunEvent()

    @Serializable @SerialName("takeover")
    data class Takeover(override val atMs: Long, val reason: String, val step: Int? = null) : RunEvent()

    /** The run stopped at something it cannot pass on its own (a login, a captcha…). */
    @Serializable @SerialName("barrier")
    data class Barrier(override val atMs: Long, val kind: String, val step: Int? = null) : RunEvent()

    companion object {
        const val CLIP = 2_000

        /** Text cut to what a record keeps. */
        fun clip(text: String, max: Int = CLIP): String = if (text.length <= max) text else text.take(max) + "…"

        /** A place as one short label: the package, site or page. */
        fun placeLabel(place: Place?): String? = place?.id
    }
}
