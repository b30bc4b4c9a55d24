/*
 * Looks up stored memories by a query of up to 100 characters, as a read-only tool that may run in
 * parallel. execute indexes the current memory items and returns at most 8 hits, each with its id,
 * kind and content. observations then turns a successful, non-empty result into one UserSaid
 * observation whose source is memory.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.memory.MemoryIndex
import com.pelberio.mika.core.observation.ObsKind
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
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object MemorySearch : AgentTool {
    override val verb = Verb.MemorySearch
    override val risk = Risk.Read
    // 只读，同轮多个可并发执行。
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef("memory_search", Prompts.tool("memory_search"),
        mapOf("query" to str("Words to look for, 1-100 characters.")), listOf("query"))
    override fun available(ctx: ToolContext) = memoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val q = a.str("query", max = 100)!!
        // 在当前记忆列表上建索引，最多返回 8 条匹配。
        val memory = ctx.config.memory!!
        // The index is rebuilt from the current items on every call, so saves made earlier are
        // searchable. The second component of each hit is discarded.
        val found = MemoryIndex(memory.items.value).search(q, k = 8)
        return ok { put("memories", JsonArray(found.map { (m, _) -> buildJsonObject {
            put("id", m.id); put("kind", m.kind.name); put("content", m.content)
        } })) }
    }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // Failed executions and empty hit lists produce no observation.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val arr = (r.content["memories"] as? JsonArray)?.takeIf { it.isNotEmpty() } ?: return emptyList()
        // For the query 香菜 with two hits, the text is 记忆检索「香菜」: on the first line, then one
        // content per line. An entry that is not an object, or has no string content, adds an
        // empty line.
        return listOf(Observation(ObsKind.UserSaid,
            arr.joinToString("\n", prefix = "记忆检索「${argStr(o, "query")}」:\n") { (it as? JsonObject)?.get("content")?.let { c -> c as? JsonPrimitive }?.contentOrNull ?: "" },
            source = "memory"))
    }
}
