package com.pelberio.mika.core.agent

import com.pelberio.mika.core.run.RunInbox

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Runs the loop as an async child in the inbox's signal context and keeps it as the loop's job; it is cancelled at
 *  once if a cancel was already requested. */
private suspend fun runLoopEnd(
    scope: CoroutineScope,
    inbox: RunInbox?,
    loop: AgentLoop,
    task: String,
    priorTurns: List<Turn>,
): TaskState {
    // Without an inbox, only the scope's context applies.
    val signal: CoroutineContext = inbox?.signal ?: EmptyCoroutineContext
    val body = scope.async(signal) { runLoopBody(loop, task, priorTurns, inbox) }
    loop.job = body
    // Checked after storing the job; if cancelled, await then throws CancellationException.
    if (loop.cancelRequested) body.cancel()
    return body.await()
}
