package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunId

/** A task handed to the phone by an MCP client: its id, its events, and how to cancel it. */
class McpTaskLink(
    val id: RunId,
    val events: RunEventBus,
    val cancel: () -> Boolean,
)
