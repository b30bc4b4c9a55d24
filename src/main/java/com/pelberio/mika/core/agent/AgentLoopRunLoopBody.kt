package com.pelberio.mika.core.agent

import com.pelberio.mika.core.run.RunInbox

/** Runs the agent loop for [task]. */
private suspend fun runLoopBody(
    loop: AgentLoop,
    task: String,
    priorTurns: List<Turn>,
    inbox: RunInbox?,
): TaskState = loop.loop(task, priorTurns, inbox)
