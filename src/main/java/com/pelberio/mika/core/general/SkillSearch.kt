package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str

/** Looks up skills (ways of doing a kind of task, the user's own included) by words. */
object SkillSearch : AgentTool {
    override val verb = Verb.SkillSearch
    override val risk = Risk.Read
    override val offScreen = true
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef("skill_search", Prompts.tool("skill_search"),
        mapOf("query" to str("Words to look for: an app, a site, what the task is about.")), listOf("query"))
    override fun available(ctx: ToolContext) = guidesOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution =
        findGuides(ctx.config.guides!!, a.str("query", max = 200)!!, SKILL_KINDS)
}
