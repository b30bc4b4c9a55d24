package com.pelberio.mika.core.capability

/** Something that adds sections to the system prompt. */
fun interface PromptSections {
    fun sections(env: PromptEnv): List<String>
}
