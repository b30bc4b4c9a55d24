package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelReply

// Passes the routed reply through unchanged.
private val routedPassthrough: suspend (Pair<ModelReply, ChatModel>) -> Pair<ModelReply, ChatModel> = { it }
