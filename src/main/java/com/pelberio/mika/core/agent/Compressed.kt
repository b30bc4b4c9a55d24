package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Message

/** One compressed view of the history: what is sent, how many steps were folded, whether it was rebuilt. */
data class Compressed(
    val messages: List<Message>,
    val foldedSteps: Int,
    val changed: Boolean = false,
    val estimate: Int = TokenEstimate.of(messages),
) {
    /** True when the view was rebuilt, so what is sent no longer matches earlier requests. */
    val rewritten: Boolean get() = changed
}
