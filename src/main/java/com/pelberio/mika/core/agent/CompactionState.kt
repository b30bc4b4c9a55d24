package com.pelberio.mika.core.agent

/** Per-model compaction record: aggressive after an overflow, and the folded count last announced. */
data class CompactionState(
    val aggressive: Boolean = false,
    val announcedFolded: Int = 0,
)
