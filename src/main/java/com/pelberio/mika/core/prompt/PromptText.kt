package com.pelberio.mika.core.prompt

import java.util.concurrent.ConcurrentHashMap

/** Reads prompt texts from the class path (`src/main/resources/prompts/...`), once each. */
internal object PromptText {
    private val cache = ConcurrentHashMap<String, String>()

    fun load(path: String): String? = cache[path] ?: PromptText::class.java.classLoader
        ?.getResourceAsStream(path)?.use { it.readBytes().toString(Charsets.UTF_8).trim() }
        ?.also { cache[path] = it }
}
