package com.pelberio.mika.task

import com.pelberio.mika.ui.ToolLabels

/**
 * Maps a tool name to its user-facing label via [ToolLabels.label].
 */
internal class ToolLabelFunction(private val receiver: ToolLabels) : (String) -> String {
    /**
     * Lets ToolLabels.label be used wherever a (String) -> String is expected.
     */
    override fun invoke(tool: String): String = receiver.label(tool)
}
