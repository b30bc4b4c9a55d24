package com.pelberio.mika.settings

/**
 * The last connect or test outcome of one MCP server: [Ok] with the tool names it listed, or
 * [Error] with why it failed.
 */
sealed class McpHealth {
    abstract val ok: Boolean
    abstract val detail: String?
    abstract val tools: List<String>
    abstract val lastCheckedAt: Long

    data class Ok(override val tools: List<String>, override val lastCheckedAt: Long) : McpHealth() {
        override val ok: Boolean get() = true
        override val detail: String? get() = null
        val toolCount: Int get() = tools.size
    }

    data class Error(val text: String, override val lastCheckedAt: Long) : McpHealth() {
        override val ok: Boolean get() = false
        override val detail: String get() = text
        override val tools: List<String> get() = emptyList()
    }

    companion object {
        /** Builds the variant from the four plain fields, in this order. */
        operator fun invoke(ok: Boolean, detail: String?, tools: List<String>, lastCheckedAt: Long): McpHealth =
            if (ok) Ok(tools, lastCheckedAt) else Error(detail.orEmpty(), lastCheckedAt)
    }
}
