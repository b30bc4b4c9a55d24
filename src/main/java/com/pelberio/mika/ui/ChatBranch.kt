package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.userscreen.UserScreenMessage

/**
 * 换起点重答 / 从某处分支 的资格判定，这里只判"这处点不点得动"。纯函数，便于测试。
 */

/** 第 [turn] 轮可否分支：运行中禁；该轮须存在且已答完/失败/中止。 */
fun canBranchAt(exchanges: List<Exchange>, turn: Int, blocked: Boolean): Boolean =
    !blocked && turn in exchanges.indices && exchanges[turn].status.branchable

/** 第 [turn] 轮可否换起点重答：[canBranchAt] 且该轮 goal 非空白。 */
fun canRetryAt(exchanges: List<Exchange>, turn: Int, blocked: Boolean): Boolean =
    canBranchAt(exchanges, turn, blocked) && exchanges[turn].goal.isNotBlank()

/** 气泡点击键（"u<轮>" / "r<轮>"）→ 该轮轮序；非本前缀或轮序不是数字 → null。 */
private fun turnOf(key: String, prefix: String): Int? =
    if (key.startsWith(prefix)) key.removePrefix(prefix).toIntOrNull() else null

/** 点击键（"r<轮>"）→ 可分支的轮序；非 r 或不满足 [canBranchAt] → null。 */
fun branchableTurn(exchanges: List<Exchange>, key: String, blocked: Boolean): Int? =
    turnOf(key, "r")?.takeIf { canBranchAt(exchanges, it, blocked) }

/** 终态（答完/失败/中止）才可分支。 */
val ExchangeStatus.branchable: Boolean
    get() = this is ExchangeStatus.Done || this is ExchangeStatus.Failed || this is ExchangeStatus.Cancelled

/** 点击键（"u<轮>"）→ 可换起点的轮序；非 u 或不满足 [canRetryAt] → null。 */
fun retryableTurn(exchanges: List<Exchange>, key: String, blocked: Boolean): Int? =
    turnOf(key, "u")?.takeIf { canRetryAt(exchanges, it, blocked) }

/** 换起点回填进输入框前的清洗：逐层剥离网页、引用、附件、屏截标记，只留用户所写文字。 */
fun retryText(raw: String): String = raw
    .let { AttachedPage.words(it) }
    .let { QuoteMessage.words(it) }
    .let { AttachmentMessage.parse(it).words }
    .let { UserScreenMessage.parse(it).words }
    .trim()

/** 原文带附件或屏截 → 回填时提示发前重接。 */
fun needsReattach(raw: String): Boolean {
    // Peels in the same order as retryText, because each layer is parsed from what the one before
    // leaves. Attachments are read only after page and quote text are removed.
    val s = AttachmentMessage.parse(QuoteMessage.words(AttachedPage.words(raw)))
    // Screen markers are looked for in the text left after attachments are stripped, matching
    // retryText.
    return s.hasAttachments || UserScreenMessage.parse(s.words).hasScreen
}

/** A queued steer can go back to the composer only when it is plain text, with no files or screen to re-attach. */
fun editableSteer(raw: String): Boolean = !needsReattach(raw)
