package com.pelberio.mika.core.guard

import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.tool.parseArgs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Watches off-screen calls (sandbox commands, MCP tools): a budget of calls and of command time,
 * and the same failing call repeated word for word. Past the budget a call is not run at all.
 */
class OffScreenGuard(
    private val maxCalls: Int = 60,
    private val timeBudgetSec: Int = 1_800,
    private val sameFailureStop: Int = 3,
) {
    @Volatile var stop: GuardVerdict? = null
        private set

    private var calls = 0
    private var secondsLeft = timeBudgetSec
    private var lastFailed: String? = null
    private var sameFailures = 0

    /** The result standing in for [name] when the budget is spent; null while calls may still run. */
    @Synchronized
    fun exhausted(name: String): JsonObject? {
        calls++
        if (calls <= maxCalls && secondsLeft > 0) return null
        return buildJsonObject {
            put("ok", false); put("error", "off_screen_budget_spent")
            put("message", "$name was not run: this task has used up its budget for commands and tool calls.")
            put("retryable", false)
        }
    }

    /** [call] with its `timeoutSec` cut to the time budget left. */
    @Synchronized
    fun capTimeout(call: Part.ToolCall, args: JsonObject): Part.ToolCall {
        val asked = (args["timeoutSec"] as? JsonPrimitive)?.intOrNull ?: return call
        val capped = minOf(asked, maxOf(1, secondsLeft))
        secondsLeft -= capped
        if (capped == asked) return call
        return call.copy(argsJson = JsonObject(parseArgs(call.argsJson) + ("timeoutSec" to JsonPrimitive(capped))).toString())
    }

    /** Evidence from an off-screen result: the same call failing again and again is a loop. */
    @Synchronized
    fun result(name: String, args: JsonObject, content: JsonObject): List<GuardVerdict> {
        if (!content.okFalse()) {
            lastFailed = null
            sameFailures = 0
            return emptyList()
        }
        val key = name + args
        sameFailures = if (key == lastFailed) sameFailures + 1 else 1
        lastFailed = key
        return when {
            sameFailures >= sameFailureStop -> listOf(GuardVerdict("sandbox_loop",
                "The same call failed $sameFailures times unchanged.", stop = true).also { if (stop == null) stop = it })
            sameFailures >= 2 -> listOf(GuardVerdict("sandbox_loop",
                "This exact call already failed. Change it before trying again."))
            else -> emptyList()
        }
    }
}
