/*
 * Stores one memory about the user, but only after a guard: the model's quote must appear in the
 * recorded user utterances, and neither the content nor any keyword may carry specifics that the
 * quote lacks. execute parses and bounds the arguments, runs the guard, and then adds the item to
 * ctx.config.memory with a user_said source. It notifies the context of a successful save, and
 * maps store rejections to argument errors or non-retryable failures.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryRejected
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ---- 记忆 ----------------------------------------------------------------
//
// 两个工具，风险都是 Read。memory_save 有一层护栏：模型自己填的 `quote`
// 必须能在用户原话里找到，content 和 keywords 里的具体内容也必须有 quote 支撑。

object MemorySave : AgentTool {
    override val verb = Verb.MemorySave
    override val risk = Risk.Read
    override val def = ToolDef(
        "memory_save", Prompts.tool("memory_save"),
        mapOf(
            "kind" to str("fact = about the user, preference = what the user likes, procedure = how the user wants a kind of task done.", listOf("fact", "preference", "procedure")),
            "content" to str("One sentence in the third person, at most 200 characters, e.g. 用户点外卖不要香菜."),
            "quote" to str("The user's exact words this is based on."),
            "keywords" to buildJsonObject {
                put("type", "array"); put("description", "Optional, up to 8 search words incl. synonyms.")
                put("items", buildJsonObject { put("type", "string") })
            },
        ), listOf("kind", "content", "quote"),
    )
    override fun available(ctx: ToolContext) = memoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The match is against the MemoryKind entry names exactly, so case must agree. Any other
        // string raises an ArgError on kind.
        val kind = a.str("kind")!!.let { k -> MemoryKind.entries.firstOrNull { it.name == k }
            ?: throw ArgError("kind", "must be fact, preference or procedure") }
        val content = a.str("content", max = 200)!!
        val quote = a.str("quote", max = 1000)!!
        // If keywords are absent, this is an empty list, and the guard below then checks only the
        // content.
        val keywords = a.strList("keywords", 0, 8, 30) ?: emptyList()

        // 护栏：quote 必须是用户说过的话，content 与每个关键词都不能带 quote 里没有的具体内容。
        val utterances = ctx.config.utterances!!
        if (!utterances.contains(quote)) return fail("quote_not_from_user", Feedback["memory.quote_not_from_user"], retryable = false)
        // Content and keywords are checked as one list, so a single keyword with an unsupported
        // specific rejects the whole save.
        if ((listOf(content) + keywords).any { utterances.unsupportedSpecifics(it, quote).isNotEmpty() }) {
            return fail("content_not_from_user", Feedback["memory.content_not_from_user"], retryable = false)
        }

        // 过了护栏直接写入，来源记为 user_said。
        val store = ctx.config.memory!!
        // The stored quote is trimmed, but the contains check above used the untrimmed text.
        val result = store.add(kind, content, keywords,
            MemorySource("user_said", quote.trim(), ctx.config.conversationId, store.clock(), ctx.config.runSpec?.provenance?.origin?.name))
        // This runs only on success, and before the failure mapping below.
        result.getOrNull()?.let { ctx.noteSaved(it) }
        // The return inside getOrElse leaves execute directly. too_long becomes an ArgError on
        // content, and any code not listed, or any error that is not a MemoryRejected, is
        // rethrown.
        val change = result.getOrElse { e -> return when ((e as? MemoryRejected)?.code) {
            "too_long" -> throw ArgError("content", "must be 1-200 characters")
            "unavailable" -> fail("memory_unavailable", Feedback["memory.unavailable"], retryable = false)
            "sensitive" -> fail("sensitive", Feedback["memory.sensitive"], retryable = false)
            "memory_full" -> fail("memory_full", Feedback["memory.full"], retryable = false)
            else -> throw e
        } }
        return ok {
            put("id", change.item.id); put("kind", change.item.kind.name); put("status", change.item.status.name)
        }
    }
}
