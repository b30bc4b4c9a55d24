package com.pelberio.mika.core.capability

import com.pelberio.mika.core.tool.ToolExecution

/**
 * The settle before a write: how long it waited, how many idle scrolls it made, and the result
 * that stops the write, if any.
 */
data class Paced(val waitMs: Long = 0L, val idleScrolls: Int = 0, val stop: ToolExecution? = null) {
    companion object {
        val NONE = Paced()
    }
}
