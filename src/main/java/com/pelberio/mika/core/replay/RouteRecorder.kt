package com.pelberio.mika.core.replay

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID

/** Builds a route from the action targets a successful run recorded. */
object RouteRecorder {
    /**
     * The route for [goal] from [events], or null when the run made no routable step, a step missed
     * its target, or a step touched protected content. Text typed that appears in the goal becomes a
     * `{n}` slot in both.
     */
    fun record(goal: String, events: List<RunEvent>, now: Long, tools: ToolIndex): Route? {
        val targets = events.filterIsInstance<RunEvent.ActionTarget>()
            .filter { it.source == null || it.source == "model" }
        if (targets.isEmpty()) return null
        if (targets.any { it.miss || it.protected }) return null
        var template = goal
        val slots = ArrayList<String>()
        val steps = targets.mapNotNull { t ->
            val entry = tools[t.tool]?.takeIf { it.routable } ?: return null
            val args = t.argsJson?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
                ?: return null
            val typed = (args["text"] as? JsonPrimitive)?.takeIf { entry.verb == Verb.TypeText }?.content
            // A masked (secret) text cannot be replayed.
            if (typed == "***") return null
            if (!t.effective && entry.verb != Verb.Tap) return@mapNotNull null
            val slotted = if (typed != null && typed.isNotBlank() && typed in template) {
                slots += typed
                val mark = "{${slots.size}}"
                template = template.replace(typed, mark)
                JsonObject(args + ("text" to JsonPrimitive(mark)))
            } else args
            RouteStep(t.tool, JsonObject(slotted - setOf("ref", "snapshotId", "reason")).toString(), t.before, t.after, t.selector)
        }
        if (steps.isEmpty()) return null
        return Route(UUID.randomUUID().toString(), template, steps, now)
    }
}
