package com.pelberio.mika.task

/** What [TaskCenter.tryStart] did with a new run. */
sealed class StartResult<out R> {
    /** The run holds a slot and may act now. */
    data class Started<R>(val run: R) : StartResult<R>()

    /** The run waits at [position] (from 1) for a slot or for its conversation. */
    data class Queued<R>(val run: R, val position: Int) : StartResult<R>()

    /** The conversation already has a run, and the new one was not to queue behind it. */
    data object AlreadyRunningInConversation : StartResult<Nothing>()

    /** The channel message was already taken; nothing was started. */
    data object DuplicateChannelMessage : StartResult<Nothing>()
}
