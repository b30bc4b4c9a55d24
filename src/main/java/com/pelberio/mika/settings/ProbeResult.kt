package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ModelError

/** What a connection probe saw: the model called the tool, answered without it, or failed. */
sealed interface ProbeResult {
    data object ToolCalled : ProbeResult
    data object NoToolCall : ProbeResult
    data class Failed(val error: ModelError) : ProbeResult
}
