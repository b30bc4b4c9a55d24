package com.pelberio.mika.core.run

/** Who started a run. */
enum class RunOrigin { Ui, Channel, Trigger, Mcp, Child }
