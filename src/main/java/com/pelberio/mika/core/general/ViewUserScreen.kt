package com.pelberio.mika.core.general

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenPrompt

import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.put

/**
 * Look at a screen the user shared with Mika.
 *
 * The screenshot is attached to the result when vision is enabled; otherwise, when a question is given,
 * the vision model answers it from the screenshot and only its answer is kept.
 *
 * The tool is offered only when the goal, or an earlier turn's text or steers, carries a user screen.
 * A blocked screen is never opened: only its app, time and the blocked reply go back.
 */
object ViewUserScreen : AgentTool {

    /**
     * Loaded on first use, which happens only when the vision model is asked.
     */
    private val role by lazy { Prompts.role("user_screen") }

    override val verb = Verb.ViewUserScreen
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override fun available(ctx: ToolContext): Boolean {
        if (ctx.config.userScreens == null) return false
        val spec = ctx.config.runSpec ?: return false
        if (UserScreenMessage.has(spec.goal)) return true
        return spec.priorTurns.any { UserScreenMessage.has(it.userText) || it.steers.any(UserScreenMessage::has) }
    }

    override val def = ToolDef(
        "view_user_screen", Prompts.tool("view_user_screen"),
        mapOf(
            "id" to str("The screen's id, as given with the screen (Screen id) or in the earlier turns."),
            "question" to str(
                "What you want to know about it, 1-300 characters. Needed when you cannot see images: the vision model answers it from the screenshot."
            ),
        ),
        required = listOf("id"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val id = args.str("id", max = 64)!!.trim()
        val question = args.str("question", max = 300)?.trim()
        // available() offers the tool only when userScreens is set.
        val source = ctx.config.userScreens!!

        val screen = read { source.screen(id) }
            ?: return fail("screen_not_found", Feedback.get("user_screen_not_found"))
        // Both the blocked and the normal result format takenAt in the system default zone.
        val zone = ZoneId.systemDefault()

        // A blocked screen is answered without opening its image or text.
        if (screen.blocked) return ToolExecution(
            content = okObj {
                put("id", id)
                put("app", screen.app)
                put("time", UserScreenPrompt.time(screen.takenAt, zone))
                put("blocked", true)
                put("message", Feedback.get("user_screen.blocked_reply"))
            },
        )

        val image = read { source.image(id) }
        val hasImage = ctx.config.visionEnabled && image != null
        val vision = ctx.config.vision
        // The vision model is asked only when the screenshot cannot be attached and a question, an
        // image and a vision model are all present; otherwise answer stays null.
        val answer = if (hasImage || question == null || image == null || vision == null) null
        else read { vision.ask(role, question, listOf(image)) }

        val text = textOf(screen)
        val result = okObj {
            put("id", id)
            put("app", screen.app)
            screen.packageName?.let { put("package", it) }
            put("time", UserScreenPrompt.time(screen.takenAt, zone))
            put("text", Untrusted.wrap(text))
            if (hasImage) put("imageAttached", true)
            answer?.let { put("seen", Untrusted.wrap(it)) }
            if (!hasImage && answer == null) put(
                "note", when {
                    image == null -> Feedback.get("user_screen_no_image")
                    vision == null -> Feedback.get("user_screen_text_only")
                    question == null -> Feedback.get("user_screen_ask")
                    else -> Feedback.get("user_screen_vision_failed")
                }
            )
        }

        // The observation keeps the screen's words and the vision answer, marked untrusted.
        val seen = Observation(
            kind = ObsKind.Read,
            text = listOfNotNull(text, answer).joinToString("\n"),
            where = screen.packageName?.let { Place.app(it) },
            trust = Trust.Untrusted,
        )
        // The observation text is the screen lines, followed by the vision answer on a new line
        // when there is one.
        return ToolExecution(
            content = result,
            images = if (hasImage) listOf(image!!) else emptyList(),
            observations = listOf(seen),
        )
    }

    /** The screenshot as the model reads it: one on-screen line per entry with its position. */
    fun textOf(screen: UserScreen): String = screen.lines.joinToString("\n") { "(${it.x},${it.y}) ${it.text}" }

    /**
     * Any failure in the block becomes null, so a read error looks like a missing screen, image or
     * answer. CancellationException is rethrown so coroutine cancellation still propagates.
     */
    private inline fun <T> read(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
