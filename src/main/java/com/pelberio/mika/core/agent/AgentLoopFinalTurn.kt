package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Verb

// Maps a tool name to its verb.
private fun finalTurnVerb(dispatcher: ToolDispatcher): (String?) -> Verb = dispatcher::verb
