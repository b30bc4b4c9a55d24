package com.pelberio.mika.core.skills

/** Where a personal skill stands: in use, on trial (unverified), or suspended after failures. */
@Suppress("EnumEntryName")
enum class SkillStatus { active, trial, suspended }
