package com.pelberio.mika.ui

/** One skill as shown in the skills list. */
data class SkillRow(
    val id: String,
    val name: String,
    val display: String,
    val description: String,
    val markdown: String,
    val suspended: Boolean = false,
    val trial: Boolean = false,
    val canRestore: Boolean = false,
    val recent: List<String> = emptyList(),
    val changedLines: List<String> = emptyList(),
    /** True for a skill the user created. */
    val userCreated: Boolean = false,
    /** True when the user imported this skill. */
    val imported: Boolean = false,
)
