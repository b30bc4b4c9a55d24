/*
 * Launches a child agent run limited to web and sandbox tools and hands its result text back to
 * the parent as a JSON tool result. The tool is offered only when the context config holds both a
 * child host and a parent run spec. Execute then clamps the optional step and length arguments,
 * builds a child RunSpec on the parent's thread, awaits the host's spawn and cuts the reply to the
 * length limit. The reply is marked untrusted both in the JSON content and in the recorded
 * observation.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.child.ChildPhase
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * `spawn_agent` — launch an unattended child run for bounded research.
 *
 * The parent reads only the child's result text, cut to a length limit.
 */
object SpawnAgent : AgentTool {
    override val verb = Verb.SpawnAgent
    override val risk = Risk.Write
    override val offScreen = true

    override val def: ToolDef =
        ToolDef(
            name = "spawn_agent",
            description = Prompts.tool(
                "spawn_agent",
                "steps" to DEFAULT_STEPS,
                "maxSteps" to MAX_STEPS,
                "chars" to DEFAULT_RESULT_CHARS,
                "maxChars" to MAX_RESULT_CHARS,
            ),
            props = mapOf(
                "goal" to str("A bounded research question for the child agent, using web and sandbox reads only."),
                "format" to str("Optional output format.", listOf("text", "json")),
                "maxSteps" to int(
                    "Optional step budget for the child, 1-$MAX_STEPS (default $DEFAULT_STEPS); larger values are lowered to $MAX_STEPS.",
                    1,
                ),
                "maxResultChars" to int(
                    "Optional length limit of the returned result in characters, $MIN_RESULT_CHARS-$MAX_RESULT_CHARS (default $DEFAULT_RESULT_CHARS); values outside are moved into range.",
                    1,
                ),
            ),
            required = listOf("goal"),
        )

    /**
     * Execute depends on this check, since it calls error() when either value is null.
     */
    override fun available(ctx: ToolContext): Boolean =
        ctx.config.childHost != null && ctx.config.runSpec != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val parent = ctx.config.runSpec ?: error("no parent RunSpec")
        val host = ctx.config.childHost ?: error("no child host")
        val goal = a.str("goal", max = 4000)!!
        val format = a.str("format")
        // Out-of-range values are clamped rather than rejected.
        val steps = a.int("maxSteps", Int.MIN_VALUE, Int.MAX_VALUE)?.coerceIn(1, MAX_STEPS) ?: DEFAULT_STEPS
        // For example, 100 becomes 500, 20000 becomes 8000 and an absent value falls back to 4000;
        // for maxSteps, 0 becomes 1 and 99 becomes 40.
        val chars = a.int("maxResultChars", Int.MIN_VALUE, Int.MAX_VALUE)
            ?.coerceIn(MIN_RESULT_CHARS, MAX_RESULT_CHARS)
            ?: DEFAULT_RESULT_CHARS
        // Each call gets a fresh random id. The child shares the parent's thread, points back to
        // it through parent and runs unattended with only the web and sandbox tools.
        val child = RunSpec(
            id = RunId(UUID.randomUUID().toString()),
            goal = goal,
            threadId = parent.threadId,
            provenance = RunProvenance(origin = RunOrigin.Child, attendance = Attendance.Unattended),
            allowedTools = setOf("web", "sandbox"),
            unattendedAllowed = true,
            parent = parent.id,
            maxSteps = steps,
        )
        // An omitted format is sent to the host as "text".
        val result = host.spawn(child, format ?: "text")
        val text = result.text.take(chars)
        val out = buildJsonObject {
            // ok is true only for the Completed phase, while status still reports any other phase,
            // lowercased.
            put("ok", result.phase == ChildPhase.Completed)
            put("childRunId", result.id.value)
            put("status", result.phase.name.lowercase())
            put("maxSteps", steps)
            put("result", Untrusted.wrap(text))
            // The check uses the untruncated text, so a 6,000-character reply under a 4,000 limit
            // returns 4,000 characters with truncated set and fullLength 6000.
            if (result.text.length > chars) {
                put("truncated", true)
                put("fullLength", result.text.length)
            }
        }
        // The observation carries the same cut text without the Untrusted wrapper, tagged as
        // untrusted and coming from the child.
        return ToolExecution(
            content = out,
            observations = listOf(
                Observation(ObsKind.Reply, text, source = "child", trust = Trust.Untrusted),
            ),
        )
    }

    /**
     * These limits also fill the placeholders in the tool description built in def.
     */
    const val DEFAULT_STEPS = 15
    const val MAX_STEPS = 40
    const val DEFAULT_RESULT_CHARS = 4_000
    const val MAX_RESULT_CHARS = 8_000
    const val MIN_RESULT_CHARS = 500
}
