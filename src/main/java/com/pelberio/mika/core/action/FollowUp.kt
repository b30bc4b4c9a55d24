package com.pelberio.mika.core.action

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject

/** What the caller does with a call's result: settle user outcomes, show it, or note a refusal. */
interface FollowUp {
    /** Settles confirm/input/takeover outcomes; null when the run was cancelled meanwhile. */
    suspend fun resolve(exec: ToolExecution): ToolExecution?

    suspend fun present(exec: ToolExecution, verdicts: List<GuardVerdict>): Presented

    fun refused(content: JsonObject)

    companion object {
        /** Takes results as they are and shows them with their guard verdicts. */
        val NONE: FollowUp = object : FollowUp {
            override suspend fun resolve(exec: ToolExecution) = exec
            override suspend fun present(exec: ToolExecution, verdicts: List<GuardVerdict>) =
                Presented(exec, exec.content)
            override fun refused(content: JsonObject) = Unit
        }
    }
}
