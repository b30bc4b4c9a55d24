package com.pelberio.mika.task

import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.assembly.CapabilityProvider
import com.pelberio.mika.core.cap.sandbox.SandboxCapability
import com.pelberio.mika.core.cap.sandbox.SandboxTools
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.ToolIndex

/**
 * Offers [run] the sandbox while the device supports it: the run's conversation's workspace, the files it
 * shares going into the run's exchange, and its phone commands to the tools in [index].
 */
internal class SandboxProvider(run: TaskRun, visionEnabled: Boolean, private val index: () -> ToolIndex?) : CapabilityProvider {
    override val id = "sandbox"
    private val sink = SharedFileSink(run)
    private val tools = SandboxTools(
        AndroidSandbox(run.service, SandboxState.get(run.service)), { run.conversationId }, visionEnabled,
        onShared = { name, size, savedAs, uri -> sink(SharedFile(name, size, savedAs, uri)) },
    )

    /** Whether the device has the sandbox (only an unsupported device has not). */
    val offered: Boolean get() = tools.available()

    override fun open(spec: RunSpec) = if (offered) SandboxCapability(tools, index) else null
}
