package com.pelberio.mika.core.skills

import kotlinx.serialization.Serializable

/**
 * One of the user's own skills: its [markdown] (front matter + body), [status], how often runs
 * that followed it succeeded and failed, when it changed, and its recent results, newest last.
 */
@Serializable
data class PersonalSkill(
    val name: String,
    val markdown: String,
    val status: SkillStatus = SkillStatus.trial,
    val successes: Int = 0,
    val failures: Int = 0,
    val updatedAt: Long = 0L,
    val recent: List<SkillResult> = emptyList(),
) {
    /** The status a suspended skill goes back to when the user restores it: trial, until it is verified again. */
    fun restoredStatus(): SkillStatus = if (status == SkillStatus.suspended) SkillStatus.trial else status
}
