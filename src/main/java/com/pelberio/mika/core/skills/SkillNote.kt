package com.pelberio.mika.core.skills

/** A note on a turn about a skill: what happened, the draft to review, or the skill that was suspended. */
data class SkillNote(
    val text: String,
    val draftId: String? = null,
    val suspended: String? = null,
)
