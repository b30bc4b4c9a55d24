package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.strArray
import kotlinx.serialization.json.JsonObject

/**
 * The Linux sandbox: the conversation's /workspace and the tools that work in it, each a call of
 * [sandbox] inside [SandboxTools.run]. Phone commands from commands and scripts reach the run's
 * tools named in [index].
 */
class SandboxCapability(private val sandbox: SandboxTools, private val index: () -> ToolIndex? = { null }) : Capability {
    override val id = "sandbox"

    override fun status(): CapabilityStatus = CapabilityStatus.Available

    override fun tools(): List<AgentTool> = listOf(
        SandboxTool("run_command", Verb.Interact, Risk.Write, "command", mapOf(
            "command" to str("The shell command."),
            "cwd" to str("The folder to run it in, below /workspace."),
            "timeoutSec" to int_("Seconds before it is stopped (default 60).", 1, 600),
        )) { a, ctx -> run { ws, _ -> runCommand(a, ws, ctx.callId ?: "sandbox", ctx.actions, index()) } },
        SandboxTool("run_script", Verb.Interact, Risk.Write, "script", mapOf(
            "source" to str("The script's folder under /opt/mika/skills, e.g. skills/documents."),
            "script" to str("The script's path in it, e.g. scripts/tool.py."),
            "args" to strArray("The script's arguments.", 50),
            "timeoutSec" to int_("Seconds before it is stopped (default 60).", 1, 600),
        ), listOf("source", "script")) { a, ctx -> run { ws, st -> runScript(a, ws, st.network, ctx.callId ?: "script", ctx.actions, index()) } },
        SandboxTool("read_file", Verb.Query, Risk.Read, "path", mapOf(
            "path" to str("The file, e.g. /workspace/notes.txt."),
            "offset" to int_("Where to go on from, the nextOffset of the last read.", 0),
            "limit" to int_("Bytes to read (default 65536).", 1, 256 * 1024),
        )) { a, _ -> run { ws, _ -> readFile(a, ws) } },
        SandboxTool("write_file", Verb.Interact, Risk.Write, "path", mapOf(
            "path" to str("The file, e.g. /workspace/notes.txt."),
            "content" to str("The text to write."),
            "append" to bool("Add to the end instead of replacing."),
        ), listOf("path", "content")) { a, _ -> run { ws, _ -> writeFile(a, ws) } },
        SandboxTool("search_files", Verb.Query, Risk.Read, "pattern", mapOf(
            "pattern" to str("A regular expression."),
            "path" to str("The folder to search (default /workspace)."),
            "glob" to str("Only files matching this, e.g. *.md."),
        )) { a, _ -> run { ws, _ -> searchFiles(a, ws) } },
        SandboxTool("share_file", Verb.ShareFile, Risk.Write, "path", mapOf(
            "path" to str("The file in /workspace."),
            "name" to str("The name to save it under (default its own)."),
        )) { a, _ -> run { ws, _ -> shareFile(a, ws) } },
    )

    override fun sections(env: PromptEnv): List<String> = listOf(
        "You have a Linux sandbox holding this conversation's files in /workspace (files the user attached are in " +
            "/workspace/inbox). Its tools in your list read, write and search files there, run commands and skill " +
            "scripts, and give the user a file (share_file).",
    )

    private inner class SandboxTool(
        name: String,
        override val verb: Verb,
        override val risk: Risk,
        private val target: String,
        props: Map<String, JsonObject>,
        required: List<String> = listOf(target),
        private val call: suspend SandboxTools.(Args, ToolContext) -> ToolExecution,
    ) : AgentTool {
        override val def = ToolDef(name, Prompts.tool(name), props, required)
        override val capability = "sandbox"
        override val offScreen = true
        override val logged = true

        override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = sandbox.call(a, ctx)

        override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = argStr(o, target)
    }
}
