package com.pelberio.mika.core.shell

/** The enabled-accessibility-services setting: components joined by ':'. */
object AccessibilityList {
    private fun items(list: String?): List<String> = list.orEmpty().split(':').filter { it.isNotBlank() }

    fun contains(list: String?, component: String): Boolean = items(list).any { same(it, component) }

    fun with(list: String?, component: String): String =
        if (contains(list, component)) items(list).joinToString(":") else (items(list) + component).joinToString(":")

    fun without(list: String?, component: String): String = items(list).filterNot { same(it, component) }.joinToString(":")

    /** Components match case-insensitively, and `pkg/.Name` equals `pkg/pkg.Name`. */
    private fun same(a: String, b: String): Boolean = expand(a).equals(expand(b), ignoreCase = true)

    private fun expand(c: String): String {
        val pkg = c.substringBefore('/')
        val cls = c.substringAfter('/', "")
        return if (cls.startsWith(".")) "$pkg/$pkg$cls" else c
    }
}
