/*
 * Formats token usage for the chat screen, switching to the partial wording when
 * ConversationTokens marks the total as partial.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.record.ConversationTokens
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.i18n.tr

object ChatTokensCopy {
  fun amount(n: Long): String = UsageCopy.tokens(n) + " Token"
  fun conversation(t: ConversationTokens): String =
    tr(if (t.partial) R.string.chat_conversation_tokens_partial else R.string.chat_conversation_tokens, amount(t.tokens))
  /**
   * Returns null whenever ConversationTokens.of yields null, so callers can hide the subtitle.
   */
  fun conversationSubtitle(endedRuns: List<String>, metrics: Map<String, RunMetrics>): String? =
    ConversationTokens.of(endedRuns, metrics)?.let { conversation(it) }
}
