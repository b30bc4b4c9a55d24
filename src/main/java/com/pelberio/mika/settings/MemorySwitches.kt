package com.pelberio.mika.settings

/** The memory switches: use what was remembered, remember on its own, learn skills from runs. */
data class MemorySwitches(
    val useMemory: Boolean = true,
    val autoRemember: Boolean = true,
    val learnSkills: Boolean = true,
)
