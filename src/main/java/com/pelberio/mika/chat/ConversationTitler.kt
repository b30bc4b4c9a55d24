/*
 * Gives a new conversation a short title by asking chat models, one at a time, for a single reply
 * based on the first user message. ensure runs only when the store has no title and no turns, and
 * saves any result. generate picks the message text, falling back to the attached page's
 * selection, caps it at MAX_INPUT and wraps it in a message block. It then tries each distinct
 * model under a timeout. clean trims the reply down to at most MAX_TITLE characters. Every failure
 * ends in null except cancellation.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.userscreen.UserScreenMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** 用一次单轮调用给新会话起题：失败即罢。 */
object ConversationTitler {
    private const val MAX_TITLE = 16
    private const val MAX_INPUT = 400
    const val TIMEOUT_MS = 8_000L

    // 用户文本里的 <message> 标签要剥掉，免得打乱外层包裹块
    private val TAG = Regex("</?\\s*message\\s*>", RegexOption.IGNORE_CASE)

    // 标题两端要剥掉的包裹符，以及尾部要去掉的标点
    private val WRAP = "\"'\u201c\u201d\u2018\u2019\u300c\u300d\u300e\u300f\u300a\u300b`*#".toSet()
    private val TAIL = "\u3002.!\uff01?\uff1f,\uff0c;\uff1b:\uff1a\u3001 ".toSet()

    /** 本会话尚未起题且尚无轮次时，即时起题并写库；失败静默。 */
    suspend fun ensure(store: ConversationStore, id: String, first: String, models: () -> List<ChatModel>) {
        // Only a conversation with no turns gets a title, and models() is called only after this
        // check passes.
        if (store.title(id) != null || store.turns(id).isNotEmpty()) return
        generate(models(), first)?.let { store.setTitle(id, it) }
    }

    /** 用首条用户消息起一个短标题；候选模型依次尝试，超时或失败即试下一个，
     *  全不灵则 null。协程取消照常透传。 */
    suspend fun generate(models: List<ChatModel>, first: String, timeoutMs: Long = TIMEOUT_MS): String? {
        // 正文为空时取附页的选区
        val page = AttachedPage.parse(first)
        val said = if (page.words.isNotBlank()) page.words else page.page?.selection.orEmpty()
        val raw = UserScreenMessage.parse(said).words.take(MAX_INPUT)
        if (raw.isBlank()) return null
        val input = "<message>\n${raw.replace(TAG, "")}\n</message>"
        val msgs = listOf(Message(Role.User, listOf(Part.Text(input)), Author.User))
        // distinct() keeps a repeated model from being asked twice. A timeout or a blank cleaned
        // reply gives null and moves on to the next model.
        for (m in models.distinct()) {
            try {
                val title = withTimeoutOrNull(timeoutMs) {
                    // For example, the reply 标题：《"周末计划"》。 loses its prefix and both opening
                    // wrappers, then 。, then "》, which leaves 周末计划.
                    clean(
                        m.complete(Prompts.role("conversation_title"), msgs, emptyList())
                            .parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                    )
                }
                if (title != null) return title
            } catch (e: CancellationException) {
                // This catch must stay above the generic one, because CancellationException is an
                // Exception subclass and would otherwise be swallowed.
                throw e // 调用方正在取消：透传
            } catch (_: Exception) {
                // 失败则换下一个候选
            }
        }
        return null
    }

    /** 取首个非空行、去「标题：」前缀与包裹符、去尾标点、截顶。 */
    fun clean(raw: String): String? =
        raw.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?.replace(Regex("^(\u6807\u9898|title)\\s*[:\uff1a]\\s*", RegexOption.IGNORE_CASE), "")
            ?.trim { it in WRAP || it.isWhitespace() }   // 剥两端包裹符与空白
            ?.trimEnd { it in TAIL }                      // 尾标点
            ?.trim { it in WRAP || it.isWhitespace() }    // 双层包裹符（《"x"》）再剥一轮
            ?.take(MAX_TITLE)?.ifBlank { null }
}
