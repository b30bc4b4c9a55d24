package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.run.RunSpec

/** Runs tasks that MCP clients hand to the phone. */
interface McpTaskHost {
    /** Starts [spec]; throws when the phone refuses it. */
    fun submit(spec: RunSpec): McpTaskLink
}
