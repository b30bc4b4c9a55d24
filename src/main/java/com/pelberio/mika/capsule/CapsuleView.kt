package com.pelberio.mika.capsule

import com.pelberio.mika.cap.web.KeptPage

/** What the capsule window draws, as decided by [CapsuleModel]. */
sealed interface CapsuleView {
    data object Hidden : CapsuleView

    /**
     * [text] is the face line and [detail] the line under it; [count] runs are shown, [needCount]
     * of them wait on the user. A [pill] is the small docked face; otherwise the capsule widens
     * for its text. [id] tells one look from another; [runKey] is the run it speaks for.
     */
    data class Shown(
        val kind: CapsuleKind,
        val text: String,
        val detail: String?,
        val count: Int,
        val needCount: Int,
        val pill: Boolean,
        val id: Int,
        val runKey: String? = null,
        val startedAt: Long? = null,
    ) : CapsuleView
}

/** A short note that takes the capsule's place for a while; tapping it opens Mika when [opensMika]. */
data class CapsuleNote(
    val text: String,
    val kind: CapsuleKind,
    val opensMika: Boolean,
    val id: Int,
)

/** Everything [CapsuleModel.update] decides from. */
data class CapsuleInputs(
    val runs: List<CapsuleRun>,
    val mode: CapsuleMode,
    val mikaInForeground: Boolean,
    val unlocked: Boolean,
    val canOverlay: Boolean,
    val expanded: Boolean,
    val kept: KeptPage?,
)
