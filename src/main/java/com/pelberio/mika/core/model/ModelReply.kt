package com.pelberio.mika.core.model

data class ModelReply(
    val parts: List<Part>,
    val stop: StopReason,
    val usage: Usage? = null,
)
