package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.ToolContext

/** The memory tools are offered only when the run has a memory store. */
internal fun memoryOn(ctx: ToolContext): Boolean = ctx.config.memory != null
