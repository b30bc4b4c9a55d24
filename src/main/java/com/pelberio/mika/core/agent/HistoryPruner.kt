/*
 * Keeps conversation history small by replacing bulky tool output in older rounds with short
 * placeholder strings. prune picks the cut point and classifies each tool result three ways: by
 * the ObsForm of its reads, by the Verb of its call, and by whether its content holds a screen
 * object. It then routes each result to a shape-specific shrinker. shrinkOversized is a later
 * fallback that shrinks oversized results one message at a time until the caller's fits check
 * passes. limitImages caps real images across the whole list. All of these return new lists and
 * use copy, and they leave user-authored messages as they are.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.observation.ObsForm
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 每個 run 開始重建歷史時，把**舊回合**裡的長內容換成佔位，讓多回合任務的 token
 * 不會線性爆炸。分類靠 [ObsForm]、動詞語意靠 [Verb]；短的 outcome 欄位留在原 result。
 * 最後一次 app 清單會完整保留。
 *
 * [limitImages] 做全域圖片硬上限；文字歷史只在建 prompt 當下剪枝，不改輸入的訊息。
 */
object HistoryPruner {
    /**
     * Placeholder used for whole screen objects, interface elements and tree, and recall
     * elementsText fields.
     */
    const val OMITTED = "(screen read earlier, omitted; read it again if needed)"
    /**
     * Placeholder used by shrinkRead for long content fields, or for the whole content when it is
     * not a JSON object.
     */
    const val OMITTED_READ = "(content read earlier, omitted; read it again with nextOffset, path and so on if needed)"

    // 早期臨時圖用佔位取代，只留 id（讓 LLM 知道可用 view_past_screens 拿回）。
    fun olderImage(imageId: Int) = "(earlier screen image omitted; to see it again use view_past_screens with ids [$imageId])"
    /**
     * Used when an image has no screenshotId, so there is no id to point back to.
     */
    const val OMITTED_IMAGE = "(old image omitted)"

    // 單個 tool result 超過這個就是「值得剪」的巨量內容。
    const val BIG_RESULT_TOKENS = 1_000

    // 精簡目前畫面時，保留元素的 token 預算。
    private const val CURRENT_SCREEN_TOKENS = 1_200

    // 舊回合 tool result JSON 內的「單一長字串欄位」超過這字數才剪（保留短 error/ok）。
    private const val LONG_TEXT = 300

    // 這些 outcome 欄位從不剪；只剪內容型長欄位。
    private val OUTCOME = setOf("ok", "error", "message", "recoverable", "exitCode")
    /**
     * withObsIds adds this top-level key; an existing key of the same name is overwritten.
     */
    const val OBS_IDS = "obsIds"

    /**
     * Scaffolding 訂各資訊的閱讀樣態；[ObsForm.UserSaid] 永不剪。
     */
    private val BY_FORM = mapOf(
        ObsForm.Page to Shrink.IfBig,
        ObsForm.Command to Shrink.IfBig,
        ObsForm.File to Shrink.IfBig,
        ObsForm.Reply to Shrink.IfBig,
        ObsForm.Fact to Shrink.IfBig,
        ObsForm.Image to Shrink.IfBig,
        ObsForm.Interface to Shrink.Interface,
        ObsForm.UserSaid to Shrink.Never,
    )

    /** Verb 語意分類。 */
    private val REFERENCE_VERBS = setOf(Verb.KnowledgeSearch, Verb.KnowledgeRead, Verb.SkillSearch, Verb.SkillRead, Verb.MemorySearch)
    /**
     * Diagnose is shrunk like the other interface verbs but is missing from FULL_VERBS, so its
     * result can never become the preserved anchor.
     */
    private val INTERFACE_VERBS = setOf(Verb.Observe, Verb.ListElements, Verb.Diagnose)
    private val FULL_VERBS = setOf(Verb.Observe, Verb.ListElements)

    // 切口：保留最新 [window] 個帶工具呼叫的 Assistant 回合，之前的回合才剪。
    data class Cut(val window: Int) {
        // A window of at least 1 guarantees the newest tool-calling round is never pruned.
        init { require(window >= 1) { "need window >= 1" } }

        // Returns the index into the round starts where pruning stops. For example, 5 rounds and
        // window 1 give 4; with fewer rounds than the window it gives 0, meaning nothing is
        // pruned.
        fun before(rounds: Int) = (rounds - window).coerceAtLeast(0)
    }

    val LAST = Cut(1) // 目前一律只保留最後一輪

    /**
     * Rounds start at Assistant messages that contain a ToolCall. With starts [1, 4, 7] and LAST,
     * k is 2 and line is 7, so only messages 0 through 6 are candidates.
     */
    fun prune(input: List<Message>, tools: ToolIndex, cut: Cut): List<Message> {
        val starts = input.indices.filter { input[it].role == Role.Assistant && input[it].parts.any { p -> p is Part.ToolCall } }
        val k = cut.before(starts.size)
        // Returns the same list instance when there are not enough rounds to cut.
        if (k == 0) return input
        val line = starts[k]
        val names = callVerbs(input, tools)
        val screens = screenResults(input)
        val inventory = latestAppInventoryId(input, tools)
        // 例外：[0, line) 內最後一筆完整畫面觀測保留原樣。
        val anchor = (0 until line).lastOrNull { i ->
            input[i].parts.any {
                // The anchor is the last message before the cut holding an Observe or ListElements
                // result, or a result whose screen.full is true. It stays intact so one complete
                // screen survives.
                it is Part.ToolResult && (verbIs(names[it.callId], FULL_VERBS) || screens[it.callId] == true)
            }
        }
        // User-authored messages, the anchor, and everything from line onward pass through
        // unchanged.
        return input.mapIndexed { i, m -> if (i < line && i != anchor && m.author != Author.User) shrinkMessage(m, names, screens, inventory) else m }
    }

    /** fallback 自癒：連現役範圍都超限時，把過大 result 剪短到放得下為止。
     *  最新 app 清單不剪；目前畫面只精簡元素清單。 */
    fun shrinkOversized(messages: List<Message>, fits: (List<Message>) -> Boolean): List<Message> {
        // fits is checked before each message, so shrinking stops at the first message index where
        // the list fits. If every big result is already shrunk, the list is returned even if it
        // still does not fit.
        val out = messages.toMutableList()
        // No ToolIndex is passed here, so the app inventory is matched by the literal tool name
        // phone_list_apps.
        val inventory = latestAppInventoryId(messages)
        // This is the last non-user (message, part) pair whose result has an elements array at top
        // level or under screen. Only that result is compacted; other big results go through
        // shrinkRead.
        val current = messages.indices
            .flatMap { i -> messages[i].parts.indices.map { j -> i to j } }
            .lastOrNull { (i, j) -> messages[i].author != Author.User && messages[i].parts[j].let { it is Part.ToolResult && currentScreen(it.content) != null } }
        for (i in out.indices) {
            if (fits(out)) break
            // Skips user messages and messages with no tool result over BIG_RESULT_TOKENS.
            val m = out[i]; if (m.author == Author.User || m.parts.none { it is Part.ToolResult && TokenEstimate.of(it.content) > BIG_RESULT_TOKENS }) continue
            out[i] = m.copy(parts = m.parts.mapIndexed { j, p ->
                if (p is Part.ToolResult && p.callId != inventory && TokenEstimate.of(p.content) > BIG_RESULT_TOKENS) {
                    // obsIds are re-added after shrinking so the references survive.
                    withObsIds(p, if (current == (i to j)) compactCurrentScreen(p.content) else shrinkRead(p.content))
                } else {
                    p
                }
            })
        }
        return out
    }

    /**
     * Works in two passes. It first collects the ids of list-apps calls, then scans from the
     * newest part backwards for a non-error result whose JSON has ok true plus apps and packages
     * arrays. It returns null when none qualifies.
     */
    internal fun latestAppInventoryId(messages: List<Message>, tools: ToolIndex? = null): String? {
        val calls = messages.asSequence()
            .filter { it.author != Author.User }
            .flatMap { it.parts.asSequence() }
            .filterIsInstance<Part.ToolCall>()
            .filter { if (tools == null) it.name == "phone_list_apps" else tools.verb(it.name) == Verb.ListApps }
            .map { it.id }
            .toSet()
        return messages.asReversed().asSequence()
            .filter { it.author != Author.User }
            .flatMap { it.parts.asReversed().asSequence() }
            .filterIsInstance<Part.ToolResult>()
            .firstOrNull { p ->
                p.callId in calls && !p.isError &&
                    parse(p.content)?.let { it["ok"] == JsonPrimitive(true) && it["apps"] is JsonArray && it["packages"] is JsonArray } == true
            }?.callId
    }

    /**
     * Accepts elements either at the top level or nested in a screen object.
     */
    private fun currentScreen(content: String): JsonObject? {
        val o = parse(content) ?: return null
        return o.takeIf { it["elements"] is JsonArray } ?: (o["screen"] as? JsonObject)?.takeIf { it["elements"] is JsonArray }
    }

    private fun compactCurrentScreen(content: String): String {
        // Content that is not a JSON object, or has no elements array, falls back to shrinkRead.
        val o = parse(content) ?: return shrinkRead(content)
        val screen = currentScreen(content) ?: return shrinkRead(content)
        val elements = screen["elements"] as JsonArray
        val kept = mutableListOf<JsonElement>(); var used = 0
        // Keeps at most 32 elements within CURRENT_SCREEN_TOKENS and skips any element that would
        // overflow the budget. With costs 1000, 300 and 100, it keeps the first and third for a
        // total of 1100.
        for (e in elements) { if (kept.size >= 32) break; val c = TokenEstimate.of(e.toString()); if (used + c <= CURRENT_SCREEN_TOKENS) { kept += e; used += c } }
        // The screen first loses its long fields through shrinkRead. Then elements is replaced by
        // the kept list and truncated is set; parse succeeds here because shrinkRead of a JSON
        // object always yields an object.
        val small = parse(shrinkRead(screen.toString()))!! + ("elements" to JsonArray(kept)) + ("truncated" to JsonPrimitive(true))
        // Rebuilds the original shape, either top-level elements or a nested screen.
        return if (o["elements"] is JsonArray) JsonObject(small).toString()
        else JsonObject(parse(shrinkRead(content))!! + ("screen" to JsonObject(small))).toString()
    }

    /**
     * 圖片硬上限：把**最舊**、超出 [maxImages] 的 [Part.Image] 換成留 id 的佔位文字，
     * 只留最新 N 張真圖；使用者訊息與其他內容不動。
     */
    fun limitImages(messages: List<Message>, maxImages: Int): List<Message> {
        // With a maxImages of 0, every non-user image becomes text.
        require(maxImages >= 0)
        // User images count toward the total but are never replaced. For example, 5 images with
        // maxImages 2 give an excess of 3, so the first three non-user images in list order are
        // replaced.
        var excess = messages.sumOf { m -> m.parts.count { it is Part.Image } } - maxImages
        if (excess <= 0) return messages
        return messages.map { m ->
            if (m.author == Author.User || excess <= 0) m else {
                val parts = m.parts.map { p ->
                    if (p is Part.Image && excess > 0) { excess--; Part.Text(p.screenshotId?.let(::olderImage) ?: OMITTED_IMAGE) } else p
                }
                // Returns the same Message instance when no part changed.
                if (parts == m.parts) m else m.copy(parts = parts)
            }
        }
    }

    /**
     * Inside the pruned range, every image is replaced, whatever limitImages would allow.
     */
    private fun shrinkMessage(m: Message, names: Map<String, Verb>, screens: Map<String, Boolean>, inventory: String?): Message {
        val parts = m.parts.map { p ->
            when (p) {
                is Part.Image -> Part.Text(p.screenshotId?.let(::olderImage) ?: OMITTED_IMAGE)
                is Part.ToolResult -> if (p.callId == inventory) p else shrinkResult(p, names[p.callId], screens)
                else -> p
            }
        }
        return if (parts == m.parts) m else m.copy(parts = parts)
    }

    private fun shrinkResult(p: Part.ToolResult, verb: Verb?, screens: Map<String, Boolean>): Part.ToolResult {
        // A result with no reads gives an empty set, so only its verb and size decide.
        val forms = p.reads.mapNotNull { BY_FORM[it.form] }.toSet()
        // Branch order sets precedence. For example, a UserSaid read keeps the content even when a
        // screen is present, and a screen result is shrunk as a screen before any interface check.
        val content = when {
            Shrink.Never in forms || verb in REFERENCE_VERBS -> p.content
            screens.containsKey(p.callId) -> shrinkScreen(p.content)
            Shrink.Interface in forms || verb in INTERFACE_VERBS -> shrinkInterface(p.content)
            verb == Verb.ViewPastScreens -> shrinkRecall(p.content)
            TokenEstimate.of(p.content) > BIG_RESULT_TOKENS -> shrinkRead(p.content)
            else -> p.content
        }
        // Keeps the original part when nothing changed, so no obsIds are added.
        return if (content == p.content) p else withObsIds(p, content)
    }

    /** 在剪過的 tool result 頂層補上 obsIds 引用。 */
    private fun withObsIds(p: Part.ToolResult, content: String): Part.ToolResult {
        // Duplicate obsIds are collapsed; with no reads, only the content is swapped.
        val ids = p.reads.map { it.obsId }.distinct(); if (ids.isEmpty()) return p.copy(content = content)
        // Non-object content, such as the bare OMITTED_READ string, gets no obsIds.
        val o = parse(content) ?: return p.copy(content = content)
        return p.copy(content = JsonObject(o + (OBS_IDS to JsonArray(ids.map { JsonPrimitive(it) }))).toString())
    }

    /** 讀取類長內容欄位換成佔位；非 JSON 物件的內容整段換成佔位。 */
    private fun shrinkRead(content: String): String {
        val obj = parse(content) ?: return OMITTED_READ
        // A field is long if it is a string over LONG_TEXT characters, or an array, object or null
        // whose serialized form exceeds that. Numbers and booleans never count; OUTCOME keys are
        // always kept.
        val shrunk = obj.mapValues { (k, v) ->
            val long = (v is JsonPrimitive && v.isString && v.content.length > LONG_TEXT) ||
                (v !is JsonPrimitive && v.toString().length > LONG_TEXT)
            if (long && k !in OUTCOME) JsonPrimitive(OMITTED_READ) else v
        }
        return JsonObject(shrunk).toString()
    }

    // ── 分類 ──

    private fun verbIs(verb: Verb?, set: Set<Verb>) = verb != null && verb in set

    private fun callVerbs(messages: List<Message>, tools: ToolIndex): Map<String, Verb> {
        val map = HashMap<String, Verb>()
        // Every call id in every message maps to its verb; a repeated id keeps the last one seen.
        messages.forEach { m -> m.parts.filterIsInstance<Part.ToolCall>().forEach { map[it.id] = tools.verb(it.name) } }
        return map
    }

    /** callId → 該筆畫面觀測是否為 full；先從原文輕掃篩選，再 parse 確認。 */
    private fun screenResults(messages: List<Message>): Map<String, Boolean> {
        val out = HashMap<String, Boolean>()
        messages.forEach { m ->
            m.parts.filterIsInstance<Part.ToolResult>()
                .filter { it.content.contains("\"screen\":{") }
                .forEach { r ->
                    val screen = parse(r.content)?.get("screen") as? JsonObject ?: return@forEach
                    // The value is true only when screen.full is the boolean true.
                    out[r.callId] = screen["full"] == JsonPrimitive(true)
                }
        }
        return out
    }

    // ── 各形狀剪枝 ──

    /** recall：每張快照的 elementsText 字串換成佔位，保留其餘欄位。 */
    private fun shrinkRecall(content: String): String {
        val obj = parse(content) ?: return content
        // Content that is not JSON, or has no screenshots array, is returned unchanged.
        val shots = obj["screenshots"] as? JsonArray ?: return content
        val shrunk = JsonArray(shots.map { s ->
            if (s is JsonObject && "elementsText" in s) JsonObject(s + ("elementsText" to JsonPrimitive(OMITTED))) else s
        })
        return JsonObject(obj + ("screenshots" to shrunk)).toString()
    }

    /** 把整個 screen 物件換成佔位字串。 */
    private fun shrinkScreen(content: String): String {
        val obj = parse(content) ?: return content
        // Only reached for call ids found by screenResults, so the screen key exists.
        return JsonObject(obj + ("screen" to JsonPrimitive(OMITTED))).toString()
    }

    /**
     * Returns null both for invalid JSON and for valid JSON that is not an object, such as an
     * array or a primitive.
     */
    private fun parse(content: String): JsonObject? = try {
        Json.parseToJsonElement(content) as? JsonObject
    } catch (_: SerializationException) {
        null
    }

    /** 介面觀測剪枝：elements、tree 與內容型長欄位換成佔位；短欄位與 outcome 欄位照留。 */
    private fun shrinkInterface(content: String): String {
        val obj = parse(content) ?: return content
        val shrunk = obj.mapValues { (k, v) ->
            val long = (v is JsonPrimitive && v.isString && v.content.length > LONG_TEXT) ||
                (v !is JsonPrimitive && v.toString().length > LONG_TEXT)
            // elements and tree are replaced whatever their length; other fields follow the same
            // long-field rule as shrinkRead.
            if (k == "elements" || k == "tree" || long && k !in OUTCOME) JsonPrimitive(OMITTED) else v
        }
        return JsonObject(shrunk).toString()
    }

    /**
     * Interface routes to shrinkInterface, IfBig leaves the decision to the verb and size
     * branches, and Never keeps content verbatim.
     */
    private enum class Shrink { Interface, IfBig, Never }
}
