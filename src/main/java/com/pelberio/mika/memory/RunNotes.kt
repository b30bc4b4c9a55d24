package com.pelberio.mika.memory

import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote

/**
 * What one run learned and used, shown under its turn and reviewable by the user: the memory
 * notes it wrote, the memory ids it used, its skill notes, and its [steps] (cleared on a memory
 * wipe, since they may carry memory content).
 */
data class RunNotes(
    val conversationId: String,
    val runId: String,
    val memoryNotes: List<MemoryNote> = emptyList(),
    val usedMemory: List<String> = emptyList(),
    val skillNotes: List<SkillNote> = emptyList(),
    val steps: List<String> = emptyList(),
)
