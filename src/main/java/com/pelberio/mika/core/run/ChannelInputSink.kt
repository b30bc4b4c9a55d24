package com.pelberio.mika.core.run

/** Takes what channels receive. */
fun interface ChannelInputSink {
    suspend fun receive(input: ChannelInput)
}
