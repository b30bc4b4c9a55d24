package com.pelberio.mika.core.uistate

/** The keys web_interact can press, with their DevTools and Android codes. */
object CdpKeys {
    /**
     * A key: [name] as DevTools `key`, [code] as DevTools `code`, [keyCode] the Windows virtual key
     * code DevTools wants, [androidKeyCode] the Android key code, [text] what it types, if anything.
     */
    data class Key(val name: String, val code: String, val keyCode: Int, val androidKeyCode: Int, val text: String? = null)

    private val NAMED: Map<String, Key> = listOf(
        Key("Enter", "Enter", 13, 66, "\r"),
        Key("Tab", "Tab", 9, 61),
        Key("Escape", "Escape", 27, 111),
        Key("Backspace", "Backspace", 8, 67),
        Key("Delete", "Delete", 46, 112),
        Key(" ", "Space", 32, 62, " "),
        Key("ArrowUp", "ArrowUp", 38, 19),
        Key("ArrowDown", "ArrowDown", 40, 20),
        Key("ArrowLeft", "ArrowLeft", 37, 21),
        Key("ArrowRight", "ArrowRight", 39, 22),
        Key("Home", "Home", 36, 122),
        Key("End", "End", 35, 123),
        Key("PageUp", "PageUp", 33, 92),
        Key("PageDown", "PageDown", 34, 93),
    ).associateBy { it.code.lowercase() }.let { it + mapOf("esc" to it.getValue("escape"), "space" to it.getValue("space")) }

    private val MODIFIERS = mapOf(
        "control" to KeyModifier.Control, "ctrl" to KeyModifier.Control,
        "shift" to KeyModifier.Shift, "alt" to KeyModifier.Alt,
        "meta" to KeyModifier.Meta, "cmd" to KeyModifier.Meta, "command" to KeyModifier.Meta,
    )

    /** One key by name: a named key, a letter or a digit; null when it is none of these. */
    fun key(name: String): Key? {
        NAMED[name.lowercase()]?.let { return it }
        if (name.length != 1) return null
        val c = name[0]
        return when {
            c in 'a'..'z' || c in 'A'..'Z' -> c.lowercaseChar().let {
                Key(c.toString(), "Key" + it.uppercaseChar(), it.uppercaseChar().code, 29 + (it - 'a'), c.toString())
            }
            c in '0'..'9' -> Key(c.toString(), "Digit$c", c.code, 7 + (c - '0'), c.toString())
            else -> null
        }
    }

    /** A spec such as `Enter`, `Control+A` or `Shift+Tab`; null when a part is not a known key. */
    fun parseCombo(spec: String): KeyCombo? {
        val parts = spec.split('+').map { it.trim() }
        if (parts.any { it.isEmpty() }) return null
        val mods = parts.dropLast(1).map { MODIFIERS[it.lowercase()] ?: return null }.toSet()
        val key = key(parts.last()) ?: return null
        return KeyCombo(key, mods)
    }
}
