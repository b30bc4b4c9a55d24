package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

// Event sink handed to the model caller.
private fun callerEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit
