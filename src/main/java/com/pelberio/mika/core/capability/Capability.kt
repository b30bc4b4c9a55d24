package com.pelberio.mika.core.capability

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.uistate.Surface

/** A group of tools a run can use (phone, web, sandbox, an MCP server), with its prompt text. */
interface Capability : PromptSections {
    val id: String
    fun status(): CapabilityStatus
    fun tools(): List<AgentTool>
    override fun sections(env: PromptEnv): List<String>
    /** The screen this capability acts on, when it has one. */
    val surface: Surface? get() = null
}
