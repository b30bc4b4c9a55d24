/*
 * Each launch creates a sandbox from the current SandboxState and opens the command there. It
 * wraps the resulting process so its standard streams serve as MCP stdio.
 */
package com.pelberio.mika

import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.core.cap.mcp.McpStdioLauncher
import com.pelberio.mika.core.cap.mcp.McpStdioProcess

/** Launches MCP stdio servers as processes in the app's sandbox. */
internal class McpStdioLauncherImpl(private val app: MikaApp) : McpStdioLauncher {
    override suspend fun launch(command: String, args: List<String>): McpStdioProcess {
        val sandbox = AndroidSandbox(app, SandboxState.get(app))
        return SandboxStdioProcess(sandbox.openProcess(command, args, null))
    }
}
