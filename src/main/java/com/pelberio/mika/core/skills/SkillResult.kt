package com.pelberio.mika.core.skills

/** What a run that used a skill came to: checked and done, done but not checked, or failed. */
@Suppress("EnumEntryName")
enum class SkillResult { verified, unreviewed, failed }
