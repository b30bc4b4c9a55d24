package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.AgentTool

/** The tools every run has, before the capabilities add theirs. */
object GeneralGroup {
    val tools: List<AgentTool> = listOf(
        AskUser, RequestConfirmation, HandToUser, MemorySave, MemorySearch, ScheduleTask, SpawnAgent, ViewUserScreen,
        KnowledgeSearch, KnowledgeRead, SkillSearch, SkillRead, SkillSave, ProfileEdit, Screenshot, Diagnose, ViewPastScreens,
    )
}
