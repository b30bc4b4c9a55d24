package com.pelberio.mika.ui

/** Label for a tool kind, from [ToolLabels]. */
internal class OnStateExLabel(private val receiver: ToolLabels) : Function1<String, String> {
    /**
     * Wraps ToolLabels.label as a Function1 with no caching or fallback.
     */
    override fun invoke(name: String): String {
        return receiver.label(name)
    }
}
