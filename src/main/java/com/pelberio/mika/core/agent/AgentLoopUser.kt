package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

// Event sink handed to the user exchange.
private fun userEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit
