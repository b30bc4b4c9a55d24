package com.pelberio.mika.ui

/** Label for a tool kind, from [ToolLabels]. */
internal class OnActivitiesSecondLabel(private val receiver: ToolLabels) : Function1<String, String> {
    /**
     * Wraps ToolLabels.label as a Function1 with no caching or fallback.
     */
    override fun invoke(name: String): String {
        return receiver.label(name)
    }
}
