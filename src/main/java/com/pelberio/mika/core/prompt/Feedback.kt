package com.pelberio.mika.core.prompt

import java.util.Properties

/**
 * Short texts that tools and the loop hand to the model, by key, from the class-path file
 * `prompts/feedback.properties` (UTF-8). `{name}` marks a slot that [format] fills.
 */
object Feedback {
    private val texts: Properties by lazy {
        Properties().apply {
            Feedback::class.java.classLoader?.getResourceAsStream("prompts/feedback.properties")
                ?.reader(Charsets.UTF_8)?.use { load(it) }
        }
    }

    operator fun get(key: String): String = texts.getProperty(key) ?: key

    fun format(key: String, vararg slots: Pair<String, Any?>): String =
        slots.fold(get(key)) { text, (name, value) -> text.replace("{$name}", value?.toString().orEmpty()) }
}
