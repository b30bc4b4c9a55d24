package com.pelberio.mika.core.agent

import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote

/**
 * One exchange in a conversation: what the user said ([userText]), what Mika answered
 * ([outcome]), the run's [status], and the notes the run left (memories, skills, steers…).
 */
data class Turn(
    val userText: String,
    val outcome: String,
    val status: String,
    val note: String? = null,
    val runId: String? = null,
    val memoryNotes: List<MemoryNote> = emptyList(),
    val usedMemory: List<String> = emptyList(),
    val skillNotes: List<SkillNote> = emptyList(),
    val unconfirmed: List<String> = emptyList(),
    val result: String? = null,
    val steers: List<String> = emptyList(),
    val interruptedReplies: List<String> = emptyList(),
    val finishedReplies: List<String> = emptyList(),
    val groups: List<String> = emptyList(),
    val keptPage: String? = null,
    val keptPageClosed: String? = null,
)
