package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.StreamingChatModel

/** This model, reporting each finished call's usage to [sink] under [source]; streaming stays streaming. */
fun ChatModel.metered(source: UsageSource, sink: UsageSink): ChatModel =
    if (this is StreamingChatModel) MeteredStreamingChatModel(this, source, sink) else MeteredChatModel(this, source, sink)
