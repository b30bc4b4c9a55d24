package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ToolSpec

/** Runs the routed model call for one step. */
private suspend fun routedPending(
    loop: AgentLoop,
    history: List<Message>,
    specs: List<ToolSpec>,
    track: StepTrack,
    step: Int,
    restarted: (Long) -> Unit,
    onText: (String) -> Unit,
): Pair<ModelReply, ChatModel> = loop.caller.routed(history, specs, track, step, restarted, onText)
