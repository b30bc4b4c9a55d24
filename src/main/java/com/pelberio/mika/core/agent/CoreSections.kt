package com.pelberio.mika.core.agent

import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.capability.PromptSections
import java.time.Instant
import java.time.format.DateTimeFormatter

/** The system prompt sections every run has: the local time, and the rules for irreversible steps. */
object CoreSections : PromptSections {
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm EEEE")

    override fun sections(env: PromptEnv): List<String> = listOfNotNull(
        "Now: ${TIME.format(Instant.ofEpochMilli(env.nowMs).atZone(env.zone))} (${env.zone.id}).",
        "Before anything that cannot be undone (paying, sending, posting, deleting), ask the user with " +
            "request_confirmation for exactly that action, then do it.",
        "This task is read-only: look things up, change nothing.".takeIf { env.readOnly },
    )
}
