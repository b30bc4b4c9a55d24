package com.pelberio.mika.core.model

import kotlinx.serialization.json.JsonObject

/**
 * The payload of one inference request, tagged on the okhttp request while a trace is active so
 * the trace can record exactly what was sent.
 */
data class InferenceRequest(
    val protocol: InferenceProtocol,
    val payload: JsonObject,
    val provider: String,
)
