package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

// Event sink used during replay.
private fun replayEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit
