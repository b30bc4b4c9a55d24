package com.pelberio.mika.core.agent

// Waits on the loop's gate before executing.
private fun loopExecutor(loop: AgentLoop): suspend () -> Unit = loop::awaitGate
