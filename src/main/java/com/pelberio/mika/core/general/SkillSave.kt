package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * Keeps a way of doing a kind of task as a personal skill draft. The draft waits for the user's
 * approval (Memory & skills) and is a trial until runs that follow it succeed.
 */
object SkillSave : AgentTool {
    override val verb = Verb.SkillSave
    override val risk = Risk.Read
    override val offScreen = true
    override val logged = true
    override val def = ToolDef(
        "skill_save", Prompts.tool("skill_save"),
        mapOf(
            "name" to str("Lowercase words joined by -, e.g. order-takeout."),
            "description" to str("One sentence: when to use it."),
            "steps" to str("Numbered steps, naming what to look for on the screen; no personal data."),
        ),
        listOf("name", "description", "steps"),
    )

    override fun available(ctx: ToolContext) = ctx.config.skills != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val name = a.str("name", max = 48)!!.trim()
        if (!SkillDrafter.NAME.matches(name)) throw ArgError("name", "must be lowercase words joined by -")
        val description = a.str("description", 1, 300)!!.replace('\n', ' ').trim()
        val steps = a.str("steps", 1, 8_000)!!.trim()
        val skills = ctx.config.skills!!
        // A bundled guide's name, or an active skill of the user's, is not taken over by a draft.
        if (ctx.config.guides?.items?.any { it.name == name && it.kind != "personal" } == true ||
            skills.list().any { it.name == name && it.status == SkillStatus.active }
        ) return fail("name_taken", "There is already a skill named $name; choose another name.", false)
        val markdown = "---\nname: $name\ndescription: $description\n---\n$steps\n"
        skills.putPending(UUID.randomUUID().toString(), PersonalSkill(name, markdown, SkillStatus.trial, updatedAt = System.currentTimeMillis()))
        return ok {
            put("name", name)
            put("status", "pending_approval")
        }
    }
}
