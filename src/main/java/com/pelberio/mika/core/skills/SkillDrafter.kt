package com.pelberio.mika.core.skills

import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent

/**
 * Writes a personal skill from a run that worked: [model] gets the goal, the answer and the steps
 * (redacted) and writes a SKILL.md with front matter (name, description, apps). A name that a
 * bundled guide or another skill already uses is refused, unless it is the skill being refreshed.
 */
class SkillDrafter(
    private val model: ChatModel,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    suspend fun draft(input: DraftInput, skills: PersonalSkills, catalog: GuideCatalog): DraftResult {
        val steps = input.events.filterIsInstance<RunEvent.ToolResult>()
            .filter { it.source == "model" }
            .take(MAX_STEPS)
            .joinToString("\n") { "${it.step}. ${it.tool} ${Redactor.text(it.recordJson ?: "").take(200)}" }
        val ask = "Goal: ${Redactor.text(input.goal)}\nAnswer: ${Redactor.text(input.answer).take(1000)}\nSteps:\n$steps"
        val reply = model.complete(INSTRUCTION, listOf(Message(Role.User, listOf(Part.Text(ask)), Author.User)), emptyList())
        val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim()
            .removePrefix("```markdown").removePrefix("```").removeSuffix("```").trim()
        val (meta, body) = FrontMatter.parse(text)
        val name = (meta["name"] as? String)?.trim().orEmpty()
        if (!NAME.matches(name) || body.isBlank()) return DraftResult.Skipped("malformed")
        if (catalog.items.any { it.name == name && it.kind != "personal" }) return DraftResult.Skipped("name_taken")
        val existing = skills.list().firstOrNull { it.name == name }
        if (existing != null && existing.status == SkillStatus.active) return DraftResult.Skipped("name_taken")
        return DraftResult.Draft(PersonalSkill(name, text, SkillStatus.trial, updatedAt = clock()))
    }

    companion object {
        private const val MAX_STEPS = 40
        internal val NAME = Regex("[a-z0-9][a-z0-9-]{1,47}")
        private const val INSTRUCTION =
            "Write a reusable skill from this finished phone task, so the same kind of task goes faster next time. " +
                "Answer with a Markdown document only: front matter between --- lines with name (lowercase words " +
                "joined by -), description (one sentence: when to use it) and apps (a [list] of app names), then " +
                "numbered steps that name what to look for on screen. Leave out personal data, names, numbers and " +
                "anything only true for this one task."
    }
}
