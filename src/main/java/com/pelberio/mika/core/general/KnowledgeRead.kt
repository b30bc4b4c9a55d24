package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.KNOWLEDGE_KINDS
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonObject

/** Reads one of the App or website knowledge (how an app or site is used) by name, or one of its files. */
object KnowledgeRead : AgentTool {
    override val verb = Verb.KnowledgeRead
    override val risk = Risk.Read
    override val offScreen = true
    override val logged = true
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef("knowledge_read", Prompts.tool("knowledge_read"),
        mapOf(
            "name" to str("The name knowledge_search gave."),
            "file_path" to str("One of its other files; default: its main document."),
        ),
        listOf("name"))
    override fun available(ctx: ToolContext) = guidesOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution =
        readGuide(ctx.config.guides!!, a.str("name", max = 200)!!, a.str("file_path", max = 300), KNOWLEDGE_KINDS)

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> = guideObservation(r)

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = argStr(o, "name")
}
