package com.pelberio.mika.core.knowledge

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex

/**
 * Drafts what a run taught about an app it worked in: [model] gets the app's bundled guide and the
 * knowledge in use, the goal and the steps taken there, and writes the app's notes anew. An answer
 * of NONE (nothing new learned) gives no draft.
 */
class AppKnowledgeDrafter(private val model: ChatModel) {
    suspend fun draft(
        input: AppRunInput,
        app: GuideInfo,
        builtIn: String?,
        current: AppKnowledgeDraft?,
        id: String,
        at: Long,
    ): AppKnowledgeDraft? {
        val steps = input.events.filterIsInstance<RunEvent.ToolResult>().take(MAX_STEPS)
            .joinToString("\n") { "${it.step}. ${it.tool} ${Redactor.text(it.recordJson ?: "").take(200)}" }
        val ask = buildString {
            append("App: ${app.display} (${app.name})\n")
            append("Goal: ${Redactor.text(input.goal)}\n")
            append("Bundled guide:\n${builtIn?.take(4000) ?: "(none)"}\n")
            append("Notes in use:\n${current?.markdown?.take(4000) ?: "(none)"}\n")
            append("Steps:\n$steps")
        }
        val reply = model.complete(INSTRUCTION, listOf(Message(Role.User, listOf(Part.Text(ask)), Author.User)), emptyList())
        val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim()
        if (text.isEmpty() || text.equals("NONE", ignoreCase = true)) return null
        return AppKnowledgeDraft(
            id = id,
            appName = app.name,
            display = app.display,
            markdown = text,
            stage = AppKnowledgeStage.Draft,
            revises = current?.id,
            createdAt = at,
        )
    }

    companion object {
        private const val MAX_STEPS = 40
        private const val INSTRUCTION =
            "You keep short notes on how to operate phone apps. From this run, write the notes for the app: where " +
                "things are, what names the buttons have, what to watch out for. Keep what still holds from the notes " +
                "in use, add what the run showed, leave out personal data. Answer with the Markdown notes only, or " +
                "NONE when the run showed nothing new."

        /** The apps a run worked in, by the packages of the places it observed; known apps with their bundled guide. */
        @Suppress("UNUSED_PARAMETER")
        fun touched(events: List<RunEvent>, tools: ToolIndex, builtIn: KnowledgeStore): List<GuideInfo> =
            events.asSequence()
                .filterIsInstance<RunEvent.Observed>()
                .mapNotNull { it.place?.takeIf { p -> p.kind == PlaceKind.App }?.id }
                .distinct()
                .map { pkg -> builtIn.appFor(pkg) ?: GuideInfo("app", pkg, pkg, "") }
                .distinctBy { it.name }
                .toList()
    }
}
