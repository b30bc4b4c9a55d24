package com.pelberio.mika.core.model

enum class StopReason { EndTurn, ToolUse, MaxTokens, Other }
