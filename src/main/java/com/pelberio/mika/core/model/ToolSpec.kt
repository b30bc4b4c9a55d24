package com.pelberio.mika.core.model

/** A tool as offered to the model; [parametersJsonSchema] is a JSON Schema object as text. */
data class ToolSpec(
    val name: String,
    val description: String,
    val parametersJsonSchema: String,
)
