package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.LegacyNames

// Rewrites legacy tool names.
private fun loopBlockRewrite(legacy: LegacyNames): (String) -> String = legacy::rewrite
