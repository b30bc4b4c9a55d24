/*
 * Compares UI text loosely: both sides are normalized before equality checks, substring checks or
 * numbered-pattern checks.
 */
package com.pelberio.mika.selfcheck

import java.util.Locale

object SelfCheckText {
    /**
     * Collapses runs of whitespace and Unicode separators to one space, trims, then lowercases in
     * the root locale, so "  Tab\tRow " becomes "tab row".
     */
    fun normalize(s: String): String = s
        .replace(SPACES, " ")
        .trim()
        .uppercase(Locale.ROOT)
        .lowercase(Locale.ROOT)

    fun same(a: String, b: String): Boolean = normalize(a) == normalize(b)

    fun contains(text: String, part: String): Boolean =
        normalize(text).contains(normalize(part))

    class Numbered(template: String, sentinel: String) {
        private val parts = normalize(template).split(normalize(sentinel))

        // With template "Row #" and sentinel "#", the prefix is "row " and the suffix is empty, so
        // "Row 12" matches but "Row " and "Row x" do not.
        fun matches(s: String): Boolean {
            if (parts.size != 2) return false
            val prefix = parts[0]
            val suffix = parts[1]
            val observed = normalize(s)
            if (observed.length <= prefix.length + suffix.length ||
                !observed.startsWith(prefix) || !observed.endsWith(suffix)) return false
            return observed.substring(prefix.length, observed.length - suffix.length)
                .all(Char::isDigit)
        }
    }

    private val SPACES = Regex("""[\s\p{Z}]+""")
}
