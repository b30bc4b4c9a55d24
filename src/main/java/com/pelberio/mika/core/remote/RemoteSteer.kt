package com.pelberio.mika.core.remote

/** A steering note sent to a remote task and what became of it (its [state] word). */
data class RemoteSteer(val messageId: String, val state: String)
