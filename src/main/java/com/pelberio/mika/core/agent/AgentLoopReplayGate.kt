package com.pelberio.mika.core.agent

// Waits on the loop's gate during replay.
private fun replayGate(loop: AgentLoop): suspend () -> Unit = loop::awaitGate
