package com.pelberio.mika.core.knowledge

/**
 * The `---` block at the head of a guide: `key: value` lines, `key: [a, b]` lists and `- item`
 * lists under a bare `key:`. [parse] hands back the fields and the body after the block.
 */
object FrontMatter {
    fun parse(text: String): Pair<Map<String, Any?>, String> {
        val lines = text.replace("\r\n", "\n").split('\n')
        if (lines.firstOrNull()?.trim() != "---") return emptyMap<String, Any?>() to text
        val end = (1 until lines.size).firstOrNull { lines[it].trim() == "---" } ?: return emptyMap<String, Any?>() to text
        val meta = LinkedHashMap<String, Any?>()
        var listKey: String? = null
        for (raw in lines.subList(1, end)) {
            if (raw.isBlank() || raw.trimStart().startsWith("#")) continue
            val item = raw.trim()
            if (item.startsWith("- ") && listKey != null) {
                @Suppress("UNCHECKED_CAST")
                (meta.getOrPut(listKey) { mutableListOf<String>() } as MutableList<String>) += unquote(item.removePrefix("- "))
                continue
            }
            val colon = raw.indexOf(':')
            if (colon <= 0) continue
            val key = raw.substring(0, colon).trim()
            val value = raw.substring(colon + 1).trim()
            listKey = null
            meta[key] = when {
                value.isEmpty() -> { listKey = key; mutableListOf<String>() }
                value.startsWith("[") && value.endsWith("]") ->
                    value.substring(1, value.length - 1).split(',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }
                value == "true" || value == "false" -> value.toBoolean()
                else -> value.toIntOrNull() ?: unquote(value)
            }
        }
        val body = lines.subList(end + 1, lines.size).joinToString("\n").trimStart('\n')
        return meta to body
    }

    private fun unquote(s: String): String =
        if (s.length >= 2 && (s.startsWith('"') && s.endsWith('"') || s.startsWith('\'') && s.endsWith('\''))) s.substring(1, s.length - 1) else s
}
