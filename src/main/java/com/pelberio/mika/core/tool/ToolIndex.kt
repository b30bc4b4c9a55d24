package com.pelberio.mika.core.tool

/** The run's tools by name: what each does, where it acts, and how it may be reached. */
class ToolIndex(tools: List<AgentTool>) {
    /**
     * One tool: [routable] when a call can be recorded into a replayable route; [sandboxCallable]
     * when scripts in the sandbox may call it back.
     */
    data class Entry(
        val name: String,
        val verb: Verb,
        val capability: String,
        val risk: Risk,
        val routable: Boolean,
        val sandboxCallable: Boolean,
    )

    private val byName: Map<String, Entry> = tools.associate { t ->
        t.name to Entry(
            t.name, t.verb, t.capability, t.risk,
            routable = t.capability == PHONE && t.verb in ROUTABLE,
            sandboxCallable = t.capability == PHONE && t.verb in SANDBOX_CALLABLE,
        )
    }

    operator fun get(name: String): Entry? = byName[name]

    /** The verb of [name]; a name the run does not know counts as a generic interaction. */
    fun verb(name: String?): Verb = name?.let { byName[it]?.verb } ?: Verb.Interact

    /** The name of the tool doing [verb] on [surface] (the surface's capability), else any tool doing it. */
    fun nameOf(verb: Verb, surface: String?): String? =
        byName.values.firstOrNull { it.verb == verb && it.capability == surface }?.name
            ?: byName.values.firstOrNull { it.verb == verb }?.name

    private companion object {
        const val PHONE = "phone"
        val ROUTABLE = setOf(
            Verb.Tap, Verb.TypeText, Verb.ClearText, Verb.Swipe, Verb.Scroll, Verb.Back, Verb.PressKey,
            Verb.LaunchApp, Verb.PhoneGesture,
        )
        val SANDBOX_CALLABLE = ROUTABLE + setOf(Verb.ListElements, Verb.Observe, Verb.PhoneFind, Verb.Wait, Verb.ListApps)
    }
}
