package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role

/**
 * Repairs a compressed view before it is sent: the latest user message must still be there, and
 * no tool result may stand without its call (providers reject such requests).
 */
object ContextRecovery {
    /** The view as it must be sent; the very same list when nothing needed repair. */
    fun ensure(history: List<Message>, view: List<Message>): List<Message> {
        var out: List<Message> = view
        val latest = history.lastOrNull { it.author == Author.User && it.role == Role.User }
        if (latest != null && out.none { it === latest || it == latest }) {
            // The latest user message goes back right before the first assistant turn after its
            // place in the history, or at the end when none follows.
            val after = history.subList(history.indexOfLast { it.author == Author.User && it.role == Role.User } + 1, history.size)
            val at = out.indexOfFirst { m -> m.role == Role.Assistant && after.any { it === m || it == m } }
                .let { if (it < 0) out.size else it }
            out = out.subList(0, at) + latest + out.subList(at, out.size)
        }
        val calls = HashSet<String>()
        var changed = false
        val fixed = ArrayList<Message>(out.size)
        for (m in out) {
            m.parts.filterIsInstance<Part.ToolCall>().forEach { calls += it.id }
            if (m.parts.none { it is Part.ToolResult && it.callId !in calls }) { fixed += m; continue }
            changed = true
            val kept = m.parts.filter { it !is Part.ToolResult || it.callId in calls }
            if (kept.isNotEmpty()) fixed += m.copy(parts = kept)
        }
        if (changed) out = fixed
        return out
    }
}
