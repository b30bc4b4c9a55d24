package com.pelberio.mika.mcp

/** The computer-access listener: off, listening on [Listening.port], or failed with [Failed.message]. */
sealed interface McpServerState {
    data object Off : McpServerState
    data class Listening(val port: Int) : McpServerState
    data class Failed(val message: String) : McpServerState
}
