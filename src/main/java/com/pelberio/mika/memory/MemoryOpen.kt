package com.pelberio.mika.memory

/**
 * Request to open a skill draft for review, e.g. from
 * [LearningActions.viewSkill].
 *
 * [draftId] names the draft to open; null names none in particular.
 */
data class MemoryOpen(
    val draftId: String? = null,
)
