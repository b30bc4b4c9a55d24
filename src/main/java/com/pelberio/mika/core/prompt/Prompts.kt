package com.pelberio.mika.core.prompt

/**
 * Tool descriptions and role prompts, kept as class-path texts: `prompts/tools/<name>.md` and
 * `prompts/roles/<name>.md`.
 */
object Prompts {
    /** The description of tool [name]; `{key}` slots are filled from [slots]. */
    fun tool(name: String, vararg slots: Pair<String, Any?>): String =
        slots.fold(PromptText.load("prompts/tools/$name.md") ?: name.replace('_', ' ')) { text, (k, v) ->
            text.replace("{$k}", v?.toString().orEmpty())
        }

    fun role(name: String): String = PromptText.load("prompts/roles/$name.md")
        ?: error("missing role prompt $name")
}
