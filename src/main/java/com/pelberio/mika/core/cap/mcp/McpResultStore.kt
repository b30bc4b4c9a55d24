package com.pelberio.mika.core.cap.mcp

/** Keeps a server result too long to hand the model whole; the id names it for a later read. */
interface McpResultStore {
    /** The stored result's id, or null when it could not be kept. */
    fun save(serverId: String, name: String, text: String): String?
}
