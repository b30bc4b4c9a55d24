package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.ToolDispatcher

// Maps a tool name to its surface.
private fun batchMixedSurface(dispatcher: ToolDispatcher): (String) -> String = dispatcher::surfaceOf
