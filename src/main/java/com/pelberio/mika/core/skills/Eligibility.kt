package com.pelberio.mika.core.skills

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex

/**
 * Whether a run is worth a skill draft: it must be done, have taken enough actions that worked,
 * and not merely have followed a skill it should not refresh. Null means eligible; else the reason.
 */
object Eligibility {
    const val MIN_ACTIONS = 3

    @Suppress("UNUSED_PARAMETER")
    fun check(events: List<RunEvent>, refresh: String?, tools: ToolIndex, done: Boolean): String? {
        if (!done) return "not_done"
        val acts = events.filterIsInstance<RunEvent.ToolResult>().count { it.source == "model" && it.changed != false }
        if (acts < MIN_ACTIONS) return "too_short"
        val followed = events.filterIsInstance<RunEvent.SkillUsed>().isNotEmpty()
        if (followed && refresh == null) return "followed_skill"
        return null
    }
}
