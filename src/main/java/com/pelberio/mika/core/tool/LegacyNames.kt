package com.pelberio.mika.core.tool

/**
 * Tool names older prompts and routes still use: a former prefix ([formerPrefix], old to new),
 * single renames ([renamed]), and names split into several tools ([moved], where the first is the
 * default).
 */
class LegacyNames(
    private val formerPrefix: Map<String, String> = emptyMap(),
    private val renamed: Map<String, String> = emptyMap(),
    private val moved: Map<String, List<String>> = emptyMap(),
) {
    /** The current name for [name]; names that are current stay as they are. */
    fun rewrite(name: String): String {
        renamed[name]?.let { return it }
        moved[name]?.firstOrNull()?.let { return it }
        formerPrefix.entries.firstOrNull { name.startsWith(it.key) }?.let { (old, new) ->
            val now = new + name.removePrefix(old)
            return renamed[now] ?: now
        }
        return name
    }
}
