package com.pelberio.mika.core.action

import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Turns a logged call into the activity line people read in the run's timeline. */
object ActivityRecord {
    fun of(
        tools: ToolDispatcher,
        name: String,
        args: JsonObject,
        exec: ToolExecution,
        step: Int,
        source: String,
        callId: String,
        now: Long,
        outward: Boolean,
    ): RunEvent.Activity? {
        val tool = tools.declared(name) ?: return null
        val verb = tool.verb
        if (!tool.logged && verb !in OBSERVING) return null
        val target = runCatching { tool.logTarget(args, exec, tools.context) }.getOrNull()
            ?.let { Redactor.text(it) }?.take(120)
        return RunEvent.Activity(
            atMs = now,
            step = step,
            kind = kindOf(verb),
            label = name,
            target = target,
            effect = ((exec.content["effect"] as? JsonObject)?.get("kind") as? JsonPrimitive)?.contentOrNull,
            obsIds = exec.observations.map { it.id },
            outward = outward,
            failed = exec.content["ok"] == JsonPrimitive(false),
            callId = callId,
            source = source,
        )
    }

    private val OBSERVING = setOf(Verb.Observe, Verb.ListElements, Verb.Screenshot, Verb.ReadPage)

    private fun kindOf(verb: Verb): String = when (verb) {
        Verb.Observe, Verb.ListElements, Verb.Screenshot, Verb.ReadPage -> "observe"
        Verb.Tap -> "tap"
        Verb.TypeText, Verb.ClearText -> "type"
        Verb.Swipe, Verb.Scroll, Verb.PhoneGesture -> "swipe"
        Verb.LaunchApp -> "launch"
        Verb.Navigate, Verb.OpenLink -> "navigate"
        else -> verb.name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
    }
}
