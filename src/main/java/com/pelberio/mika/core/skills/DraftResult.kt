package com.pelberio.mika.core.skills

/** What drafting came to: a skill to keep as a draft (replacing the pending draft [replacesPending]), or why none. */
sealed class DraftResult {
    data class Draft(val skill: PersonalSkill, val replacesPending: String? = null) : DraftResult()
    data class Skipped(val reason: String) : DraftResult()
}
