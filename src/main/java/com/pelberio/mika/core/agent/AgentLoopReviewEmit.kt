package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

// Event sink used by review.
private fun reviewEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit
