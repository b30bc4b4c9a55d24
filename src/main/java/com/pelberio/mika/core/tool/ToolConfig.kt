package com.pelberio.mika.core.tool

import com.pelberio.mika.core.child.ChildRunHost
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.ProfileStore
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.trigger.ScheduleAdmin
import com.pelberio.mika.core.trigger.Scheduled
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.userscreen.UserScreenSource
import com.pelberio.mika.core.vision.VisionService

/** What a run hands its general tools: each is null when the run does not offer it. */
data class ToolConfig(
    val utterances: Utterances? = null,
    val memory: MemoryStore? = null,
    val conversationId: String? = null,
    val runSpec: RunSpec? = null,
    val userScreens: UserScreenSource? = null,
    val scheduleTrigger: (suspend (TriggerDefinition) -> Scheduled)? = null,
    val scheduleAdmin: ScheduleAdmin? = null,
    val childHost: ChildRunHost? = null,
    val vision: VisionService? = null,
    val visionEnabled: Boolean = false,
    /** The skills and App/site knowledge the run may look up. */
    val guides: GuideCatalog? = null,
    /** The user's profile, which profile_edit changes. */
    val profile: ProfileStore? = null,
    /** The user's personal skills, which skill_save adds drafts to. */
    val skills: PersonalSkills? = null,
)
