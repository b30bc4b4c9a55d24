package com.pelberio.mika.core.remote

/** What starting a remote task came to. */
sealed class StartOutcome {
    data class Started(val task: RemoteTask) : StartOutcome()
    data class Refused(val message: String) : StartOutcome()
}
