package com.pelberio.mika.core.model

import java.util.UUID

/**
 * The conversation a model client serves. Providers that keep per-session state (prompt caches,
 * sticky routing) are told its [value] through the session header; a fresh session shares nothing.
 */
@JvmInline
value class ModelSession private constructor(val value: String) {
    companion object {
        /** The session of a conversation or run id. */
        fun of(id: String): ModelSession = ModelSession(id)

        /** A session of its own, for a single call outside any conversation. */
        fun fresh(): ModelSession = ModelSession(UUID.randomUUID().toString())
    }
}
