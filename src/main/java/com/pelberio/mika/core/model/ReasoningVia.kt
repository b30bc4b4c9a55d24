package com.pelberio.mika.core.model

/**
 * Where an OpenAI-compatible endpoint carries reasoning: a flat message field ([field]) or
 * thinking chunks inside the content array. A thinking part is tagged `name@endpoint`, so its
 * reasoning is echoed back only to the endpoint that produced it, in the same form.
 */
enum class ReasoningVia(val field: String?) {
    ReasoningContent("reasoning_content"),
    Reasoning("reasoning"),
    ThinkingChunks(null);

    /** The opaque tag of a thinking part read from [endpoint] this way. */
    fun tag(endpoint: String): String = "$name@$endpoint"

    companion object {
        /** The flat fields, in the order they are looked for. */
        val fields: List<ReasoningVia> = entries.filter { it.field != null }

        /** The source that uses the configured field name, or null when none is configured. */
        fun ofField(field: String?): ReasoningVia? = field?.let { f -> fields.firstOrNull { it.field == f } }

        /** The source a tag names, when it was made for [endpoint]; null otherwise. */
        fun of(opaque: String?, endpoint: String): ReasoningVia? {
            val tag = opaque ?: return null
            val at = tag.indexOf('@')
            if (at < 0 || tag.substring(at + 1) != endpoint) return null
            return entries.firstOrNull { it.name == tag.substring(0, at) }
        }
    }
}
