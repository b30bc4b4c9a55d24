package com.pelberio.mika.task

import com.pelberio.mika.chat.SharedFile

/** Passes each shared file on to [TaskRun.addShared]. */
internal class SharedFileSink(private val receiver: TaskRun) : (SharedFile) -> Unit {
    override fun invoke(file: SharedFile) {
        receiver.addShared(file)
    }
}
