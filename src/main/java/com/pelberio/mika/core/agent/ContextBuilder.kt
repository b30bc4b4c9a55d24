package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role

/**
 * Builds the context messages the loop hands the model. Each is a user-role text wrapped in an
 * envelope that names its kind and source, so later passes can tell them apart.
 */
class ContextBuilder(private val clock: () -> Long = System::currentTimeMillis) {
    /** The task message: the user's words, plus what memory holds for it. */
    fun task(text: String, memory: String? = null): Message = Message(
        Role.User,
        listOfNotNull(
            Part.Text(envelope(ContextKind.Task, TASK_SOURCE, text)),
            memory?.takeIf { it.isNotBlank() }?.let { Part.Text(envelope(ContextKind.Memory, MEMORY_SOURCE, it)) },
        ),
        Author.User,
    )

    /** A note from the loop. */
    fun notice(source: String, text: String): Message =
        Message(Role.User, listOf(Part.Text(envelope(ContextKind.Notice, source, text))), Author.Mika)

    /** The run state for this step. */
    fun runtime(step: Int, maxSteps: Int): Message = Message(
        Role.User,
        listOf(Part.Text(envelope(ContextKind.Runtime, RUNTIME_SOURCE, "step $step of $maxSteps; time ${java.time.Instant.ofEpochMilli(clock())}"))),
        Author.Mika,
    )

    companion object {
        const val TASK_SOURCE = "user"
        const val MEMORY_SOURCE = "memory"
        const val RUNTIME_SOURCE = "run"
        private val OPEN = Regex("^<context kind=\"([a-z]+)\" source=\"[^\"]*\">\n")

        fun envelope(kind: ContextKind, source: String, text: String): String =
            "<context kind=\"${kind.tag}\" source=\"${source.replace("\"", "'")}\">\n$text\n</context>"

        /** The kind of the first envelope in [m], or null for a plain message. */
        fun kindOf(m: Message): ContextKind? {
            val text = m.parts.firstOrNull() as? Part.Text ?: return null
            return OPEN.find(text.text)?.groupValues?.get(1)?.let(ContextKind::ofTag)
        }

        private fun kindOf(p: Part): ContextKind? =
            (p as? Part.Text)?.let { OPEN.find(it.text) }?.groupValues?.get(1)?.let(ContextKind::ofTag)

        /** [m] without its runtime-state parts; the same instance when it has none. */
        fun withoutRuntimeState(m: Message): Message {
            if (m.parts.none { kindOf(it) == ContextKind.Runtime }) return m
            return m.copy(parts = m.parts.filter { kindOf(it) != ContextKind.Runtime })
        }
    }
}
