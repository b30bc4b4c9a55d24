/*
 * Produces a short recap of a stopped run from its recorded events. summarize first calls facts to
 * build a prompt with tagged fields. It asks the writer model, then a fallback model that differs
 * from it, to turn that prompt into prose. If neither gives text before the timeout, plain builds
 * the recap from rules instead. Both facts and plain use intents to attach each step's stated
 * purpose, and both clip text to fixed limits.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.concurrent.CancellationException

/**
 * 停下来时复述"刚才做了什么"。
 *
 * 先让 writer(再是不同的 fallback)在 deadline 内写一段;超时或都答不出时,
 * 用 [plain] 兜底,不依赖模型也照样答完。
 */
class StopSummary(
    private val writer: ChatModel,
    private val fallback: ChatModel? = null,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
    suspend fun summarize(
        goal: String,
        events: List<RunEvent>,
        draft: String?,
        label: (String) -> String = { it },
        appLabel: (String) -> String = { it },
    ): String {
        // The prompt is built once and reused for both models.
        val prompt = facts(goal, events, draft, label, appLabel)
        val input = listOf(Message(Role.User, listOf(Part.Text(prompt)), Author.User))
        // One deadline covers both attempts together. If the writer uses the whole 12 s, the
        // fallback is never tried and plain answers.
        return withTimeoutOrNull(timeoutMs) {
            // The fallback is dropped when it equals the writer. firstNotNullOfOrNull stops at the
            // first non-null result, so a blank or failed reply moves on to the next model.
            listOfNotNull(writer, fallback?.takeIf { it != writer }).firstNotNullOfOrNull { model ->
                try {
                    val reply = model.complete(Prompts.role("stop_summary"), input, emptyList())
                    // 只取回复里的文本部分
                    reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                        .trim().takeIf { it.isNotBlank() }?.let { clip(it, MAX_REPLY) }
                } catch (e: CancellationException) {
                    // This is rethrown so that withTimeoutOrNull sees its own timeout cancellation
                    // and returns null, instead of the timeout being mistaken for a model failure.
                    throw e
                } catch (e: Exception) {
                    // Any other error counts as no answer from this model.
                    null
                }
            }
        } ?: plain(goal, events, draft, label, appLabel)
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 12_000L

        /** 一轮连一个动作都没做、也没有草稿,就不必复述。 */
        fun worthSaying(events: List<RunEvent>, draft: String?): Boolean =
            events.any { it is RunEvent.Activity } || !draft.isNullOrBlank()

        /**
         * 喂给模型的栏位:目标、动作行、最后读到的内容和草稿,各自单独裁剪。
         * 动作行太多时头尾两端各留几条,中间省略。
         */
        fun facts(
            goal: String,
            events: List<RunEvent>,
            draft: String?,
            label: (String) -> String = { it },
            appLabel: (String) -> String = { it },
        ): String {
            val intents = intents(events)
            val said = mutableSetOf<Int>() // 一步的用意只跟在它第一条动作后面
            var previous: String? = null // 连续一样的 observe 只留一条
            // When there are more than MAX_LINES rows, only the first 20 and last 40 are kept. For
            // example, 75 rows become 20 rows, the marker "省略 15 件", then 40 rows.
            val all = events.filterIsInstance<RunEvent.Activity>().mapNotNull { a ->
                val whose = a.target?.let { where(it, appLabel) }
                val line = listOfNotNull(label(a.label), whose, a.title?.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
                val note = listOfNotNull(
                    "对外发出".takeIf { a.outward && !a.failed },
                    "没成功".takeIf { a.failed },
                ).joinToString("、")
                // For example, step 3 with label "tap", target "Settings" and a failure gives "第 3
                // 步 tap · Settings(没成功)".
                val row = "第 ${a.step} 步 $line" + if (note.isEmpty()) "" else "($note)"
                // Only back-to-back duplicate observe rows are dropped. Any non-observe row resets
                // previous to null, so a repeat after it is kept.
                if (a.kind == "observe" && row == previous) return@mapNotNull null
                previous = if (a.kind == "observe") row else null
                // said.add returns false for later actions of the same step, so the purpose
                // follows only that step's first row.
                intents[a.step]?.takeIf { said.add(a.step) }?.let { "$row —— 用意:$it" } ?: row
            }.let { rows ->
                if (rows.size <= MAX_LINES) rows
                else rows.take(20) + "…(中间省略 ${rows.size - MAX_LINES} 件)…" + rows.takeLast(40)
            }
            // Keeps the last two non-blank Read observations, each clipped to 800 characters.
            val lastReads = events.filterIsInstance<RunEvent.Observed>()
                .filter { it.kind == ObsKind.Read.wire && it.text.isNotBlank() }
                .takeLast(MAX_READS)
                .map { clip(it.text, READ_CHARS) }
            return buildString {
                // Field tags are stripped from inserted text so that content cannot close or open
                // a field early.
                append("<request>\n").append(goal.untag()).append("\n</request>\n\n")
                append("<actions>\n")
                append(all.joinToString("\n").ifEmpty { "(还没做任何操作)" }.untag())
                append("\n</actions>")
                if (lastReads.isNotEmpty()) {
                    append("\n\n<last_read>\n")
                    append(lastReads.joinToString("\n----\n").untag())
                    append("\n</last_read>")
                }
                // A blank draft adds no field. Otherwise it is trimmed and clipped to 1200
                // characters.
                draft?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    append("\n\n<draft>\n").append(clip(it, DRAFT_CHARS).untag()).append("\n</draft>")
                }
            }
        }

        /**
         * 不经模型的复述——每个结构化字段进一句。
         * 结构:去过哪、看过什么、做过什么、哪些对外发出、哪些没成功。
         */
        fun plain(
            goal: String,
            events: List<RunEvent>,
            draft: String?,
            label: (String) -> String = { it },
            appLabel: (String) -> String = { it },
        ): String {
            val all = events.filterIsInstance<RunEvent.Activity>()
            val intents = intents(events)
            val lines = mutableListOf<String>()

            // Only site or package-name targets count as places, and each place is listed once.
            val places = all.mapNotNull { it.target?.let { t -> placeOf(t, appLabel) } }.distinct()
            if (places.isNotEmpty()) lines += "去过:${list(places, 4)}"

            // Successful observe actions with a title become entries like "Settings的Wi-Fi". An
            // action with no target gives just its title.
            val seen = all.filter { it.kind == "observe" && !it.failed && !it.title.isNullOrBlank() }
                .map { a -> listOfNotNull(a.target?.let { where(it, appLabel) }, a.title).joinToString("的") }
                .distinct()
            if (seen.isNotEmpty()) lines += "看过:${list(seen, 4)}"

            // Observe, failed and outward actions are left out here. The rest are counted per
            // displayed label, so three taps read "tap 3 次".
            val done = all.filter { it.kind != "observe" && !it.failed && !it.outward }
                .groupingBy { label(it.label) }.eachCount()
            if (done.isNotEmpty()) lines += "做过:" +
                done.entries.joinToString("、") { (what, n) -> if (n > 1) "$what $n 次" else what }

            val outward = all.filter { it.outward && !it.failed }
            if (outward.isNotEmpty()) {
                val whose = outward.mapNotNull { it.target?.let { t -> placeOf(t, appLabel) } }.distinct()
                val said = outward.map { it.step }.distinct().mapNotNull { intents[it] }.distinct()
                // The count is of outward activities, not of distinct steps. The purposes come
                // from each distinct step that has an intent.
                lines += "对外发出了 ${outward.size} 次" +
                    (if (whose.isEmpty()) "" else "(${whose.joinToString("、")})") +
                    (if (said.isNotEmpty()) ":${list(said, 5)}" else "")
            }

            val failed = all.count { it.failed }
            if (failed > 0) lines += "有 $failed 步没成功"

            draft?.trim()?.takeIf { it.isNotEmpty() }?.let { lines += "停下时正在写:${clip(it, 200)}" }

            // When there are no lines, the middle entry is an empty string, and the filter removes
            // it. The goal is clipped to 40 characters.
            return listOf(
                if (all.isEmpty()) "已经停下,还没开始操作。" else "已经停下,停止前做了这些:",
                lines.joinToString("\n") { "- $it" },
                "「${clip(goal.trim(), 40)}」还没做完的部分没有接着做。",
            ).filter { it.isNotEmpty() }.joinToString("\n")
        }

        private const val SITE_PREFIX = "网站 "

        /** 把目标换成给人看的名字:网站去掉前缀,包名换成应用名。 */
        private fun where(target: String, appLabel: (String) -> String): String? = when {
            // The checks run in order. A "网站 " target loses its prefix, a package name goes
            // through appLabel, and any other target is shown as is. The final takeIf turns an
            // empty result, such as a bare "网站 ", into null.
            target.isBlank() -> null
            target.startsWith(SITE_PREFIX) -> target.removePrefix(SITE_PREFIX).trim()
            target.matches(PACKAGE_NAME_RE) -> appLabel(target)
            else -> target
        }.takeIf { !it.isNullOrBlank() }

        /** 只放行网站和包名这类目标,其余不算去过的地方。 */
        private fun placeOf(target: String, appLabel: (String) -> String): String? =
            if (target.startsWith(SITE_PREFIX) || target.matches(PACKAGE_NAME_RE)) where(target, appLabel) else null

        /**
         * For example, 6 items with max 4 give the first four followed by " 等 6 处".
         */
        private fun list(items: List<String>, max: Int): String = items.take(max).joinToString("、") +
            (if (items.size > max) " 等 ${items.size} 处" else "")

        /** 每步的用意:取该步最后一条带工具调用的模型回复,没有正文时用参数里的 reason。 */
        private fun intents(events: List<RunEvent>): Map<Int, String> {
            // A later qualifying reply for the same step overwrites an earlier one, so the last
            // reply wins.
            val out = LinkedHashMap<Int, String>()
            events.filterIsInstance<RunEvent.ModelReply>().forEach { r ->
                if (!r.acted || r.tool == null) return@forEach
                (r.text.trim().ifEmpty { null } ?: reason(r.argsJson))
                    ?.takeIf { it.isNotBlank() }?.let { out[r.step] = clip(it.replace('\n', ' '), NOTE_CHARS) }
            }
            return out
        }

        /** 从工具参数 JSON 里取 reason 字段。 */
        private fun reason(argsJson: String?): String? {
            if (argsJson == null) return null
            // Malformed JSON, a non-object value, or a non-primitive reason all yield null. A JSON
            // null reason also yields null through contentOrNull.
            return runCatching { (Json.parseToJsonElement(argsJson) as? JsonObject)?.get("reason") }
                .getOrNull()?.let { it as? JsonPrimitive }?.contentOrNull?.trim()
        }

        // 只删栏位用到的这几种标签
        private val TAG = Regex("</?\\s*(request|actions|last_read|draft)\\s*>", RegexOption.IGNORE_CASE)

        private fun String.untag() = replace(TAG, "")

        /**
         * The ellipsis is added beyond max, so a 1300-character reply becomes 1200 characters plus
         * "…".
         */
        private fun clip(s: String, max: Int) = if (s.length <= max) s else s.take(max) + "…"

        /**
         * This must equal the 20 head rows plus the 40 tail rows kept in facts, so that the
         * omitted count matches.
         */
        private const val MAX_LINES = 60
        private const val NOTE_CHARS = 120
        private const val READ_CHARS = 800
        private const val MAX_READS = 2
        private const val DRAFT_CHARS = 1200

        private const val MAX_REPLY = 1200
    }
}
